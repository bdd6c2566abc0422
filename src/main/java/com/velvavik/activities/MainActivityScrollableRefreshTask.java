/*
 * Runnable that calls MainActivityScrollable.dispatchRestoreDialog on the activity captured at
 * construction, once per run.
 */
package com.velvavik.activities;

public final class MainActivityScrollableRefreshTask implements Runnable {
    public final MainActivityScrollable activity;

    public MainActivityScrollableRefreshTask(MainActivityScrollable activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivityScrollable.dispatchRestoreDialog(this.activity);
    }
}
