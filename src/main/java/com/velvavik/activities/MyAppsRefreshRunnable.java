/*
 * Runnable that calls MyApps.refreshAppByName with the MyApps instance and the app name it
 * captured at construction.
 */
package com.velvavik.activities;

public final class MyAppsRefreshRunnable implements Runnable {

    public final MyApps myApps;
    public final String appName;

    public MyAppsRefreshRunnable(MyApps myApps, String appName) {
        this.myApps = myApps;
        this.appName = appName;
    }

    @Override
    public final void run() {
        MyApps.refreshAppByName(myApps, appName);
    }
}
