/*
 * Forwards each view click to MainActivity.onSlideAnswerClick, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivitySlideFirstAnswerClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivitySlideFirstAnswerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideAnswerClick(activity, v);
    }
}
