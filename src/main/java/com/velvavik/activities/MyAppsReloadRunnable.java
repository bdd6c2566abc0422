/*
 * Runnable whose run calls MyApps.reloadApps on the stored instance, on whichever thread executes
 * it.
 */
package com.velvavik.activities;

public final class MyAppsReloadRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsReloadRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.reloadApps(this.myApps);
    }
}
