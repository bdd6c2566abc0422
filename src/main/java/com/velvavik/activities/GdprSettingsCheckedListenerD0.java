package com.velvavik.activities;

import android.widget.CompoundButton;

/**
 * Crashlytics switch listener; the new checked state goes unchanged to the target along with its
 * settings screen.
 */
public final class GdprSettingsCheckedListenerD0 implements CompoundButton.OnCheckedChangeListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsCheckedListenerD0(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GdprPrivacySettings.onCrashlyticsChecked(settings, buttonView, isChecked);
    }
}
