/*
 * Stateless click handler with one shared instance that only hands the clicked view to
 * Rollback.onEmptyClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class RollbackViewListener implements View.OnClickListener {
    public static final RollbackViewListener instance = new RollbackViewListener();

    private RollbackViewListener() {}

    @Override
    public final void onClick(View view) {
        Rollback.onEmptyClick(view);
    }
}
