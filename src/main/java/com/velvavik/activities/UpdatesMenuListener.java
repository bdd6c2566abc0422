/*
 * Click handler that keeps one Updates and forwards it with the clicked view to
 * Updates.onMenuClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesMenuListener implements View.OnClickListener {
    public final Updates updates;

    public UpdatesMenuListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onMenuClick(this.updates, view);
    }
}
