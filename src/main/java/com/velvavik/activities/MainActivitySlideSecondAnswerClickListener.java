/*
 * A View.OnClickListener that holds one MainActivity and passes each click and its view to the
 * static MainActivity.onSlideAnswerBridge.
 */
package com.velvavik.activities;

import android.view.View;

/**
 * Slide-answer bridge, called with the activity captured here.
 */
public final class MainActivitySlideSecondAnswerClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivitySlideSecondAnswerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onSlideAnswerBridge(activity, v);
    }
}
