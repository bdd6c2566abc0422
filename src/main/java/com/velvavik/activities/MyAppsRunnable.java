package com.velvavik.activities;

/**
 * When run, calls MyApps.reloadApps on the instance captured at creation.
 */
public final class MyAppsRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.reloadApps(this.myApps);
    }
}
