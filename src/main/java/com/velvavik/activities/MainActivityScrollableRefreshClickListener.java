/*
 * Lets one MainActivityScrollable instance act as a click target: each click is passed, along with
 * that instance and the clicked view, to MainActivityScrollable.dispatchRefreshClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityScrollableRefreshClickListener
implements View.OnClickListener {
    public final MainActivityScrollable mainActivityScrollable;

    public MainActivityScrollableRefreshClickListener(MainActivityScrollable mainActivityScrollable) {
        this.mainActivityScrollable = mainActivityScrollable;
    }

    @Override
    public final void onClick(View view) {
        MainActivityScrollable.dispatchRefreshClick(this.mainActivityScrollable, view);
    }
}
