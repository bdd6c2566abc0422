/*
 * Stateless click handler with one shared instance; it only hands the clicked view to
 * LoginActivity.forwardIgnoreClick, so no activity reference is kept.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginActivityBackListener implements View.OnClickListener {
    public static final LoginActivityBackListener instance = new LoginActivityBackListener();

    private LoginActivityBackListener() {}

    @Override
    public final void onClick(View view) {
        LoginActivity.forwardIgnoreClick(view);
    }
}
