/*
 * Forwards each view click to the static GdprPrivacySettings.onAcceptAllClick, passing the
 * settings object captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class GdprSettingsAcceptAllClickListener implements View.OnClickListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsAcceptAllClickListener(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        GdprPrivacySettings.onAcceptAllClick(settings, v);
    }
}
