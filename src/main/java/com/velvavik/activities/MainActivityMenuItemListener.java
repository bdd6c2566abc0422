/*
 * Toolbar menu listener bound to one MainActivity. It returns the result of
 * MainActivity.onMenuItemSelected unchanged, and the toolbar treats true as the click being
 * handled.
 */
package com.velvavik.activities;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class MainActivityMenuItemListener implements Toolbar.OnMenuItemClickListener {
    public final MainActivity activity;

    public MainActivityMenuItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return MainActivity.onMenuItemSelected(this.activity, item);
    }
}
