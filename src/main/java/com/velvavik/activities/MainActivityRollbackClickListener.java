/*
 * Forwards each view click to MainActivity.onRollbackBridge, passing the MainActivity instance
 * supplied at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityRollbackClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityRollbackClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onRollbackBridge(activity, v);
    }
}
