/*
 * Click handler that keeps one Updates and forwards it with the clicked view to
 * Updates.onDeleteClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesDeleteListener implements View.OnClickListener {
    public final Updates updates;

    public UpdatesDeleteListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onDeleteClick(this.updates, view);
    }
}
