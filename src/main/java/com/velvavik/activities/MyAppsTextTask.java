/*
 * Runnable carrying a MyApps activity and a string, both fixed at construction, that passes the
 * two to MyApps.applyText when run.
 */
package com.velvavik.activities;

public final class MyAppsTextTask implements Runnable {
    public final MyApps activity;
    public final String text;

    public MyAppsTextTask(MyApps activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        MyApps.applyText(this.activity, this.text);
    }
}
