/*
 * Runnable that calls MyApps.openAppByName with the MyApps instance and the app name it captured
 * at construction.
 */
package com.velvavik.activities;

public final class MyAppsStartRunnable implements Runnable {

    public final MyApps myApps;
    public final String appName;

    public MyAppsStartRunnable(MyApps myApps, String appName) {
        this.myApps = myApps;
        this.appName = appName;
    }

    @Override
    public final void run() {
        MyApps.openAppByName(myApps, appName);
    }
}
