/*
 * Click listener bound to one LoginActivity that passes each clicked view to
 * LoginActivity.forwardPasswordRecoveryClick along with that activity.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginFormClickListener implements View.OnClickListener {

    public final LoginActivity loginActivity;

    public LoginFormClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.forwardPasswordRecoveryClick(loginActivity, view);
    }
}
