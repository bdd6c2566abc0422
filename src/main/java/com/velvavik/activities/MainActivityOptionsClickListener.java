/*
 * Binds a MainActivity to a click listener, so each click calls MainActivity.onLoginClick with the
 * stored activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityOptionsClickListener
implements View.OnClickListener {
    public final MainActivity mainActivity;

    public MainActivityOptionsClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onLoginClick(this.mainActivity, view);
    }
}
