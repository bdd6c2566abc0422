/*
 * Binds a MainActivity to a click listener, so each click calls MainActivity.onMyAppsClick with
 * the stored activity and the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityMyAppsClickListener
implements View.OnClickListener {
    public final MainActivity mainActivity;

    public MainActivityMyAppsClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onMyAppsClick(this.mainActivity, view);
    }
}
