/*
 * Lets one MainActivityScrollable instance act as a click target: each click is passed, along with
 * that instance and the clicked view, to MainActivityScrollable.dispatchSettingsClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityScrollableSettingsClickListener
implements View.OnClickListener {
    public final MainActivityScrollable mainActivityScrollable;

    public MainActivityScrollableSettingsClickListener(MainActivityScrollable mainActivityScrollable) {
        this.mainActivityScrollable = mainActivityScrollable;
    }

    @Override
    public final void onClick(View view) {
        MainActivityScrollable.dispatchSettingsClick(this.mainActivityScrollable, view);
        int i = 3 | 0;
    }
}
