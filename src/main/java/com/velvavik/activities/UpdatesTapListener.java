/*
 * Click handler that keeps one Updates and forwards it with the clicked view to
 * Updates.onTapClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class UpdatesTapListener implements View.OnClickListener {
    public final Updates updates;

    public UpdatesTapListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final void onClick(View view) {
        Updates.onTapClick(this.updates, view);
    }
}
