/*
 * Stateless click listener, shared as a single instance, that passes each clicked view to
 * MainActivityScrollable.dispatchProgressBarClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class ScrollableClickListener implements View.OnClickListener {

    public static final ScrollableClickListener instance = new ScrollableClickListener();

    private ScrollableClickListener() {}

    @Override
    public final void onClick(View view) {
        MainActivityScrollable.dispatchProgressBarClick(view);
    }
}
