package com.velvavik.activities;

import android.view.View;

/**
 * Donate click for the activity this listener was built for.
 */
public final class MainActivityClickListenerB1 implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityClickListenerB1(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onDonateClick(activity, v);
    }
}
