/*
 * A View.OnClickListener that keeps one MainActivity and passes each click and its view to the
 * static MainActivity.dismissDialogBridge.
 */
package com.velvavik.activities;

import android.view.View;

/**
 * Dismiss-dialog bridge for the activity captured at construction.
 */
public final class MainActivityDarkModeCancelClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityDarkModeCancelClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.dismissDialogBridge(activity, v);
    }
}
