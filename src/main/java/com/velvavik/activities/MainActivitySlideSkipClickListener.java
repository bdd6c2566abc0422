/*
 * Forwards each view click to MainActivity.onSlideNextOrEeaClick, passing the MainActivity
 * instance supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivitySlideSkipClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivitySlideSkipClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideNextOrEeaClick(activity, v);
    }
}
