/*
 * Focus listener that keeps one LoginActivity and forwards it, the view and the new focus state to
 * LoginActivity.forwardLoginUserFocus, once when focus is gained and again when it is lost.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginActivityFocusListener implements View.OnFocusChangeListener {
    public final LoginActivity activity;

    public LoginActivityFocusListener(LoginActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        LoginActivity.forwardLoginUserFocus(this.activity, view, hasFocus);
    }
}
