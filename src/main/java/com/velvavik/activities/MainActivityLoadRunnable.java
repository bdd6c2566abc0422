/*
 * Runnable that calls MainActivity.showSplashProgressBridge on the activity it was built with,
 * each time it is run.
 */
package com.velvavik.activities;

public final class MainActivityLoadRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityLoadRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.showSplashProgressBridge(this.activity);
    }
}
