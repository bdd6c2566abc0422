/*
 * Checked-state listener bound to one MainActivity that passes each change, with the button and
 * its new checked state, to MainActivity.onDarkModeOffBridge.
 */
package com.velvavik.activities;

import android.widget.CompoundButton;

public final class MainActivityCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity mainActivity;

    public MainActivityCheckedListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        MainActivity.onDarkModeOffBridge(mainActivity, compoundButton, isChecked);
    }
}
