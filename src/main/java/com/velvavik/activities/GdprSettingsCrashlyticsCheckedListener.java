/*
 * Forwards checked-state changes of a compound button to GdprPrivacySettings.onCrashlyticsChecked,
 * passing the settings captured at construction, the button and its new checked state.
 */
package com.velvavik.activities;

import android.widget.CompoundButton;

public final class GdprSettingsCrashlyticsCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsCrashlyticsCheckedListener(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GdprPrivacySettings.onCrashlyticsChecked(settings, buttonView, isChecked);
    }
}
