/*
 * Forwards each view click to the static GdprPrivacySettings.onDeclineAllClick, passing the
 * settings object captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class GdprSettingsDeclineAllClickListener implements View.OnClickListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsDeclineAllClickListener(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        GdprPrivacySettings.onDeclineAllClick(settings, v);
    }
}
