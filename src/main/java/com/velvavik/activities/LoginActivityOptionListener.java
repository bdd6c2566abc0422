/*
 * Click handler that keeps one LoginActivity and, on every click, forwards it with the clicked
 * view to LoginActivity.forwardSignUpToggleClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginActivityOptionListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginActivityOptionListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.forwardSignUpToggleClick(this.activity, view);
    }
}
