/*
 * Checked-change listener bound to one MainActivity. Each toggle forwards the activity, the
 * compound button and its new checked state to MainActivity.onSystemModeDialogChecked, for both on
 * and off.
 */
package com.velvavik.activities;

import android.widget.CompoundButton;

public final class MainActivityFollowSystemCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public MainActivityFollowSystemCheckedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity.onSystemModeDialogChecked(this.activity, buttonView, isChecked);
    }
}
