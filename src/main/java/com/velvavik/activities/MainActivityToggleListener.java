/*
 * Checked-change listener bound to one MainActivity. Each toggle forwards the activity, the
 * compound button and its new checked state to MainActivity.onDarkModeEnabledChecked, whether the
 * switch is turned on or off.
 */
package com.velvavik.activities;

import android.widget.CompoundButton;

public final class MainActivityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public MainActivityToggleListener(MainActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity.onDarkModeEnabledChecked(this.activity, buttonView, isChecked);
    }
}
