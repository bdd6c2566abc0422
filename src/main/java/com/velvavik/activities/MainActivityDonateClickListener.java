/*
 * Forwards each view click to MainActivity.onDonateClick, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityDonateClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityDonateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onDonateClick(activity, v);
    }
}
