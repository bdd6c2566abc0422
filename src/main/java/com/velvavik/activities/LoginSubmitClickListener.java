/*
 * Click listener bound to one LoginActivity that passes each clicked view to
 * LoginActivity.forwardLoginClick along with that activity.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginSubmitClickListener implements View.OnClickListener {

    public final LoginActivity loginActivity;

    public LoginSubmitClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.forwardLoginClick(loginActivity, view);
    }
}
