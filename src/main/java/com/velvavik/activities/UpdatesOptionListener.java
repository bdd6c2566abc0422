/*
 * Click handler that keeps one Updates and forwards it with the clicked view to
 * Updates.onOptionClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesOptionListener implements View.OnClickListener {
    public final Updates updates;

    public UpdatesOptionListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onOptionClick(this.updates, view);
    }
}
