/*
 * Forwards each view click to GdprPrivacySettings.onSaveClick, passing the settings instance
 * captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class GdprSettingsSaveClickListener implements View.OnClickListener {

    public final GdprPrivacySettings settings;

    public GdprSettingsSaveClickListener(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        GdprPrivacySettings.onSaveClick(settings, v);
    }
}
