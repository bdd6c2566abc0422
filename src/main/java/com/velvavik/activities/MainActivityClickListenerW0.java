package com.velvavik.activities;

import android.view.View;

/**
 * Slide-answer bridge, called with the activity captured here.
 */
public final class MainActivityClickListenerW0 implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityClickListenerW0(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideAnswerBridge(activity, v);
    }
}
