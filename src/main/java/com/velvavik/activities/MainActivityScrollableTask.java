/*
 * Runnable that calls MainActivityScrollable.dispatchPendingNavigation on the activity captured at
 * construction, once per run.
 */
package com.velvavik.activities;

public final class MainActivityScrollableTask implements Runnable {
    public final MainActivityScrollable activity;

    public MainActivityScrollableTask(MainActivityScrollable activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivityScrollable.dispatchPendingNavigation(this.activity);
    }
}
