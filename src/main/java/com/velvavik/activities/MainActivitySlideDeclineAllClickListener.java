/*
 * Forwards each view click to MainActivity.onSlideNoClick, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivitySlideDeclineAllClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivitySlideDeclineAllClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideNoClick(activity, v);
    }
}
