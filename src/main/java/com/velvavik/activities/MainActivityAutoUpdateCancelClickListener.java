/*
 * A View.OnClickListener that holds one MainActivity and hands every click, with the clicked view,
 * to the static MainActivity.onBackClickBridge.
 */
package com.velvavik.activities;

import android.view.View;

/**
 * Forwards back clicks with the activity captured at construction.
 */
public final class MainActivityAutoUpdateCancelClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityAutoUpdateCancelClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onBackClickBridge(activity, v);
    }
}
