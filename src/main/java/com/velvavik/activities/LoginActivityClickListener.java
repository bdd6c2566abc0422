/*
 * Click handler that keeps one LoginActivity and, on every click, forwards that activity with the
 * clicked view to LoginActivity.forwardBackClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginActivityClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginActivityClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        LoginActivity.forwardBackClick(this.activity, view);
    }
}
