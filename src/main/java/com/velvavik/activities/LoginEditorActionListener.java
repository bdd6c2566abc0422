/*
 * Adapts a LoginActivity to TextView.OnEditorActionListener by passing each editor action, with
 * its view, action id and key event, to LoginActivity.forwardPasswordEditorAction.
 */
package com.velvavik.activities;

import android.view.KeyEvent;
import android.widget.TextView;

public final class LoginEditorActionListener
implements TextView.OnEditorActionListener {
    public final LoginActivity loginActivity;

    public LoginEditorActionListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The returned flag tells the framework whether the action was consumed.
        return LoginActivity.forwardPasswordEditorAction(this.loginActivity, textView, actionId, keyEvent);
    }
}
