/*
 * Forwards each view click to MyApps.onAppIconClick, passing the MyApps screen and the App item
 * captured at construction, then the view.
 */
package com.velvavik.activities;

import android.view.View;

import com.velvavik.models.App;

public final class MyAppsTitleClickListener implements View.OnClickListener {

    public final MyApps myApps;
    public final App app;

    public MyAppsTitleClickListener(MyApps myApps, App app) {
        this.myApps = myApps;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        MyApps.onAppIconClick(myApps, app, v);
    }
}
