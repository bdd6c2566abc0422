/*
 * Holds a LoginActivity so that each click on the attached view reaches
 * LoginActivity.forwardGoogleLoginClick together with that activity instance.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginGoogleClickListener
implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public LoginGoogleClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.forwardGoogleLoginClick(this.loginActivity, view);
    }
}
