/*
 * Runnable whose run calls MyApps.refreshMyApps on the stored instance, on whichever thread
 * executes it.
 */
package com.velvavik.activities;

public final class MyAppsRefreshAllRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsRefreshAllRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.refreshMyApps(this.myApps);
    }
}
