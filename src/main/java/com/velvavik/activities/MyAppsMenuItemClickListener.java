/*
 * Toolbar menu listener returning whatever MyApps.onToolbarMenuItemClick reports for the item and
 * captured MyApps; that boolean tells the toolbar whether the click was handled.
 */
package com.velvavik.activities;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class MyAppsMenuItemClickListener implements Toolbar.OnMenuItemClickListener {

    public final MyApps myApps;

    public MyAppsMenuItemClickListener(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return MyApps.onToolbarMenuItemClick(myApps, item);
    }
}
