/*
 * Runnable that calls MainActivity.scheduleSplashDelayBridge on the activity captured at
 * construction, once per run.
 */
package com.velvavik.activities;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.scheduleSplashDelayBridge(this.activity);
    }
}
