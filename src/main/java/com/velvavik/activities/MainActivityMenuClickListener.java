/*
 * Binds a MainActivity to a click listener, so each click calls MainActivity.onMenuIconClick with
 * the stored activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityMenuClickListener
implements View.OnClickListener {
    public final MainActivity mainActivity;

    public MainActivityMenuClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onMenuIconClick(this.mainActivity, view);
    }
}
