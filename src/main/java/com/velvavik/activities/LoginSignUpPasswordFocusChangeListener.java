/*
 * Passes every focus change of the attached view to LoginActivity.forwardSignUpPassFocus with the
 * stored activity, so that handler sees both focus gains and losses.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginSignUpPasswordFocusChangeListener
implements View.OnFocusChangeListener {
    public final LoginActivity loginActivity;

    public LoginSignUpPasswordFocusChangeListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        LoginActivity.forwardSignUpPassFocus(this.loginActivity, view, hasFocus);
    }
}
