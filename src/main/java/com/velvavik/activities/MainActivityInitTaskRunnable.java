/*
 * Runnable that calls MainActivity.runInitTask on the activity captured at construction, on
 * whichever thread runs it.
 */
package com.velvavik.activities;

public final class MainActivityInitTaskRunnable implements Runnable {

    public final MainActivity activity;

    public MainActivityInitTaskRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.runInitTask(activity);
    }
}
