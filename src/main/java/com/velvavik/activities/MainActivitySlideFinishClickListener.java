/*
 * Forwards each view click to MainActivity.onSlideContinueBridge, passing the MainActivity
 * instance supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivitySlideFinishClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivitySlideFinishClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideContinueBridge(activity, v);
    }
}
