package com.velvavik.activities;

import android.view.View;

/**
 * Slide "no" answer, forwarded with the activity this listener was built for.
 */
public final class MainActivityClickListenerF0 implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityClickListenerF0(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideNoClick(activity, v);
    }
}
