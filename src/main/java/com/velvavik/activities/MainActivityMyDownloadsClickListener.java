/*
 * Forwards each view click to MainActivity.onMyDownloadsBridge, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityMyDownloadsClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityMyDownloadsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onMyDownloadsBridge(activity, v);
    }
}
