package com.velvavik.activities;

import android.view.View;

/**
 * Slide answer click, forwarded with its activity and clicked view.
 */
public final class MainActivityClickListenerG0 implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityClickListenerG0(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideAnswerClick(activity, v);
    }
}
