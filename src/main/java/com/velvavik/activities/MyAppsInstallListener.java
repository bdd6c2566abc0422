/*
 * Click handler bound to one MyApps screen and one App; each click forwards both, with the clicked
 * view, to MyApps.onInstallClick.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

public final class MyAppsInstallListener implements View.OnClickListener {
    public final MyApps apps;
    public final App app;

    public MyAppsInstallListener(MyApps apps, App app) {
        this.apps = apps;
        this.app = app;
    }

    @Override
    public final void onClick(View view) {
        MyApps.onInstallClick(this.apps, this.app, view);
    }
}
