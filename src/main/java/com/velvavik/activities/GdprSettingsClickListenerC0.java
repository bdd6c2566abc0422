package com.velvavik.activities;

import android.view.View;

/**
 * Accept-all button; the call acts on the settings screen passed to the constructor.
 */
public final class GdprSettingsClickListenerC0 implements View.OnClickListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsClickListenerC0(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        GdprPrivacySettings.onAcceptAllClick(settings, v);
    }
}
