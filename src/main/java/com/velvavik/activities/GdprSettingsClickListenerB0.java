package com.velvavik.activities;

import android.view.View;

/**
 * Back handler; the settings screen and clicked view go unchanged to the target.
 */
public final class GdprSettingsClickListenerB0 implements View.OnClickListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsClickListenerB0(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        GdprPrivacySettings.onBackPressedClick(settings, v);
    }
}
