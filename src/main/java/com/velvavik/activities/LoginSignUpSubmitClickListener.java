/*
 * Holds a LoginActivity and hands each click on the attached view to
 * LoginActivity.forwardSignUpSubmitClick, passing both the activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class LoginSignUpSubmitClickListener
implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public LoginSignUpSubmitClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity.forwardSignUpSubmitClick(this.loginActivity, view);
    }
}
