/*
 * Forwards each view click to MyApps.onAppInfoClick; the App comes first here, then the captured
 * MyApps, then the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

public final class MyAppsInfoClickListener implements View.OnClickListener {

    public final App app;
    public final MyApps myApps;

    public MyAppsInfoClickListener(App app, MyApps myApps) {
        this.app = app;
        this.myApps = myApps;
    }

    @Override
    public void onClick(View v) {
        MyApps.onAppInfoClick(app, myApps, v);
    }
}
