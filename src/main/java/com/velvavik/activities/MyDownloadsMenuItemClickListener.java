/*
 * Toolbar menu listener that asks MyDownloads.onMenuItemSelected about each tapped item and
 * reports its answer back to the toolbar.
 */
package com.velvavik.activities;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class MyDownloadsMenuItemClickListener
implements Toolbar.OnMenuItemClickListener {
    public final MyDownloads myDownloads;

    public MyDownloadsMenuItemClickListener(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled;
        // The if/else copies this result unchanged: true marks the item as handled, false leaves
        // it unhandled for the toolbar.
        boolean selected = MyDownloads.onMenuItemSelected(this.myDownloads, menuItem);
        if (selected) {
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
