/*
 * Forwards each view click to PrivacyPolicy.onBackClick, passing the PrivacyPolicy instance
 * captured at construction and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class PrivacyPolicyClickListener implements View.OnClickListener {

    public final PrivacyPolicy privacyPolicy;

    public PrivacyPolicyClickListener(PrivacyPolicy privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    @Override
    public void onClick(View v) {
        PrivacyPolicy.onBackClick(privacyPolicy, v);
    }
}
