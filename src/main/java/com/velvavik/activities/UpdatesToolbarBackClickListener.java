/*
 * Hands each click on the toolbar back control to Updates.onToolbarBackClick, passing the screen
 * given at construction along with the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

/**
 * Toolbar back handler bound to one Updates screen.
 */
public final class UpdatesToolbarBackClickListener implements View.OnClickListener {

    public final Updates updates;

    public UpdatesToolbarBackClickListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void onClick(View v) {
        Updates.onToolbarBackClick(updates, v);
    }
}
