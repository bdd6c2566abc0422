/*
 * Forwards a dialog button press to LoginActivity.forwardErrorDialogOk, passing the captured
 * activity, the dialog and the pressed button's index unchanged.
 */
package com.velvavik.activities;

import android.content.DialogInterface;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {

    public final LoginActivity loginActivity;

    public LoginDialogClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        LoginActivity.forwardErrorDialogOk(loginActivity, dialog, i);
    }
}
