package com.velvavik.activities;

import android.widget.CompoundButton;

/**
 * Fires on every checked-state change, including programmatic setChecked calls, and passes the
 * button and new state on.
 */
public final class MainActivityCheckedListener2 implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public MainActivityCheckedListener2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity.onSystemModeDialogChecked(this.activity, buttonView, isChecked);
    }
}
