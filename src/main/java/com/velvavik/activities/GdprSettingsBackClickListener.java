/*
 * Forwards each view click to GdprPrivacySettings.onBackPressedClick with the settings instance
 * held since construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class GdprSettingsBackClickListener implements View.OnClickListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsBackClickListener(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        GdprPrivacySettings.onBackPressedClick(settings, v);
    }
}
