/*
 * Stateless click handler with one shared instance that only passes the clicked view to
 * MoreInfo.onEmptyClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class MoreInfoBackListener implements View.OnClickListener {
    public static final MoreInfoBackListener instance = new MoreInfoBackListener();

    private MoreInfoBackListener() {}

    @Override
    public final void onClick(View view) {
        MoreInfo.onEmptyClick(view);
    }
}
