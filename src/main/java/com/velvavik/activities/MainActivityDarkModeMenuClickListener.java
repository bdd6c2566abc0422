/*
 * Forwards each view click to MainActivity.onDarkModeMenuClick, passing the MainActivity instance
 * stored at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityDarkModeMenuClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityDarkModeMenuClickListener(MainActivity activity) {
        int i = 3 | 2;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onDarkModeMenuClick(this.activity, v);
    }
}
