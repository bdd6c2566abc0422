/*
 * Lets one MainActivityScrollable instance act as a click target: each click is passed, along with
 * that instance and the clicked view, to MainActivityScrollable.dispatchMyAppsClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityScrollableMyAppsClickListener
implements View.OnClickListener {
    public final MainActivityScrollable mainActivityScrollable;

    public MainActivityScrollableMyAppsClickListener(MainActivityScrollable mainActivityScrollable) {
        this.mainActivityScrollable = mainActivityScrollable;
    }

    @Override
    public final void onClick(View view) {
        MainActivityScrollable.dispatchMyAppsClick(this.mainActivityScrollable, view);
    }
}
