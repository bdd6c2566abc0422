/*
 * Passes every focus change of the attached view to LoginActivity.forwardSignUpEmailFocus with the
 * stored activity, so that handler sees both focus gains and losses.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginSignUpEmailFocusChangeListener
implements View.OnFocusChangeListener {
    public final LoginActivity loginActivity;

    public LoginSignUpEmailFocusChangeListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        LoginActivity.forwardSignUpEmailFocus(this.loginActivity, view, hasFocus);
    }
}
