/*
 * Runnable that calls MainActivity$removeSplashView$1.hideSplashView on the activity captured at
 * construction each time it runs.
 */
package com.velvavik.activities;

public final class MainActivitySplashRemoveTask implements Runnable {

    public final MainActivity activity;

    public MainActivitySplashRemoveTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity$removeSplashView$1.hideSplashView(activity);
    }
}
