/*
 * Forwards focus changes of a view to LoginActivity.forwardLoginPassFocus, passing the captured
 * activity, the view and whether it now has focus.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginFocusChangeListener implements View.OnFocusChangeListener {

    public final LoginActivity loginActivity;

    public LoginFocusChangeListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onFocusChange(View view, boolean z) {
        LoginActivity.forwardLoginPassFocus(loginActivity, view, z);
    }
}
