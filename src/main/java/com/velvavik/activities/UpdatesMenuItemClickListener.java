/*
 * Toolbar menu listener that asks Updates.onMenuItemSelected about each tapped item and reports
 * its answer back to the toolbar.
 */
package com.velvavik.activities;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class UpdatesMenuItemClickListener
implements Toolbar.OnMenuItemClickListener {
    public final Updates updates;

    public UpdatesMenuItemClickListener(Updates updates) {
        this.updates = updates;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled;
        // The if/else copies this result unchanged: true marks the item as handled, false leaves
        // it unhandled.
        boolean selected = Updates.onMenuItemSelected(this.updates, menuItem);
        if (selected) {
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
