/*
 * Click handler that keeps one Updates and forwards it with the clicked view to
 * Updates.onViewClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesViewListener implements View.OnClickListener {
    public final Updates updates;

    public UpdatesViewListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onViewClick(this.updates, view);
    }
}
