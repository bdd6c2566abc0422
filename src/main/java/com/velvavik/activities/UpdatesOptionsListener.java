/*
 * Click handler that keeps one Updates and forwards it with the clicked view to
 * Updates.onOptionsClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesOptionsListener implements View.OnClickListener {
    public final Updates updates;

    public UpdatesOptionsListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onOptionsClick(this.updates, view);
    }
}
