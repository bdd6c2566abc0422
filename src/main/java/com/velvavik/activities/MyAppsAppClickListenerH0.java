package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

/**
 * Update action for a single App; the MyApps screen and App are fixed per listener.
 */
public final class MyAppsAppClickListenerH0 implements View.OnClickListener {

    public final MyApps myApps;
    public final App app;

    public MyAppsAppClickListenerH0(MyApps myApps, App app) {
        this.myApps = myApps;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        MyApps.onAppUpdateClick(myApps, app, v);
    }
}
