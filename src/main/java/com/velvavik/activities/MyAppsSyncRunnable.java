/*
 * Runnable whose run calls MyApps.syncApps on the stored instance, on whichever thread executes
 * it.
 */
package com.velvavik.activities;

public final class MyAppsSyncRunnable
implements Runnable {
    public final MyApps myApps;

    public MyAppsSyncRunnable(MyApps myApps) {
        this.myApps = myApps;
    }

    @Override
    public final void run() {
        MyApps.syncApps(this.myApps);
    }
}
