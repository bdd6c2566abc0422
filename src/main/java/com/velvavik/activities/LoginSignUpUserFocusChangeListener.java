/*
 * Passes every focus change of the attached view to LoginActivity.forwardSignUpUserFocus with the
 * stored activity, so that handler sees both focus gains and losses.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginSignUpUserFocusChangeListener
implements View.OnFocusChangeListener {
    public final LoginActivity loginActivity;

    public LoginSignUpUserFocusChangeListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        LoginActivity.forwardSignUpUserFocus(this.loginActivity, view, hasFocus);
    }
}
