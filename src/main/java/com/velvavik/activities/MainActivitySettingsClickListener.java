/*
 * Forwards each view click to MainActivity.onSettingsClick, passing the MainActivity instance
 * stored at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivitySettingsClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivitySettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSettingsClick(this.activity, v);
    }
}
