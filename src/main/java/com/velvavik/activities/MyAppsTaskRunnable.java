/*
 * Runnable whose run calls MyApps.loadApps on the stored instance, on whichever thread executes
 * it.
 */
package com.velvavik.activities;

public final class MyAppsTaskRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsTaskRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.loadApps(this.myApps);
    }
}
