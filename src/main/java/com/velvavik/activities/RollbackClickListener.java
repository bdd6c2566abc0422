/*
 * Click handler that keeps one Rollback and forwards it with the clicked view to
 * Rollback.onBackClicked.
 */
package com.velvavik.activities;

import android.view.View;

public final class RollbackClickListener implements View.OnClickListener {
    public final Rollback rollback;

    public RollbackClickListener(Rollback rollback) {
        this.rollback = rollback;
    }

    @Override
    public final void onClick(View view) {
        Rollback.onBackClicked(this.rollback, view);
    }
}
