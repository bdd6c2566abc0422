// Stand-in for the YouTube player library's YouTubeBaseActivity (no registry serves the library):
// a plain Activity that the app's player screen extends.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
