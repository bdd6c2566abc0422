/*
 * Click handler that holds one GdprPrivacySettings object and passes it, with the clicked view, to
 * GdprPrivacySettings.onRightToBeForgottenClick on each click.
 */
package com.velvavik.activities;

import android.view.View;

public final class GdprPrivacySettingsListener implements View.OnClickListener {
    public final GdprPrivacySettings settings;

    public GdprPrivacySettingsListener(GdprPrivacySettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        GdprPrivacySettings.onRightToBeForgottenClick(this.settings, view);
    }
}
