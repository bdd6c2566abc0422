/*
 * Click handler that keeps one MainActivity and forwards it with the clicked view to
 * MainActivity.onUpdatesBridge.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityHomeListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityHomeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onUpdatesBridge(this.activity, view);
    }
}
