/*
 * Click handler that keeps one MainActivity and, on every click, forwards it with the clicked view
 * to MainActivity.onSlideAnswerCheck.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityCountListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityCountListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onSlideAnswerCheck(this.activity, view);
    }
}
