/*
 * Click handler that keeps one LoginActivity and, on every click, forwards it with the clicked
 * view to LoginActivity.forwardLogoutClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginActivityViewListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginActivityViewListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.forwardLogoutClick(this.activity, view);
    }
}
