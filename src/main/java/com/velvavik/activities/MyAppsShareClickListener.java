/*
 * Forwards each view click to MyApps.onAppShareClick; the App comes first here, then the captured
 * MyApps, then the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

public final class MyAppsShareClickListener implements View.OnClickListener {

    public final App app;
    public final MyApps myApps;

    public MyAppsShareClickListener(App app, MyApps myApps) {
        this.app = app;
        this.myApps = myApps;
    }

    @Override
    public void onClick(View v) {
        MyApps.onAppShareClick(app, myApps, v);
    }
}
