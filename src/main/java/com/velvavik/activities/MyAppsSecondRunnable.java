package com.velvavik.activities;

/**
 * When run, calls MyApps.syncApps on the instance captured at creation.
 */
public final class MyAppsSecondRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsSecondRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.syncApps(this.myApps);
    }
}
