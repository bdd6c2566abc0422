package com.velvavik.activities;

/**
 * When run, calls MyApps.refreshAppsView on the instance captured at creation.
 */
public final class MyAppsFourthRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsFourthRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.refreshAppsView(this.myApps);
    }
}
