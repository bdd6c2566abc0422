/*
 * Runnable whose run calls MyApps.refreshAppsView on the stored instance, on whichever thread
 * executes it.
 */
package com.velvavik.activities;

public final class MyAppsRefreshViewRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsRefreshViewRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.refreshAppsView(this.myApps);
    }
}
