/*
 * Runnable that calls MainActivity.closeDrawerBridge on the activity captured at construction,
 * once per run.
 */
package com.velvavik.activities;

public final class MainActivityResetRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityResetRunnable(MainActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.closeDrawerBridge(this.activity);
    }
}
