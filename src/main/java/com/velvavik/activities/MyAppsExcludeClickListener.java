/*
 * Forwards each view click to MyApps.onAppExcludeClick, passing the MyApps screen and the App item
 * captured at construction, then the view.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

public final class MyAppsExcludeClickListener implements View.OnClickListener {

    public final MyApps myApps;
    public final App app;

    public MyAppsExcludeClickListener(MyApps myApps, App app) {
        this.myApps = myApps;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        MyApps.onAppExcludeClick(myApps, app, v);
    }
}
