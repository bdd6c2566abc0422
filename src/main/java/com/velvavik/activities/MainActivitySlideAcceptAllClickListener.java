/*
 * Forwards each view click to MainActivity.onSlideYesClick, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivitySlideAcceptAllClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivitySlideAcceptAllClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideYesClick(activity, v);
    }
}
