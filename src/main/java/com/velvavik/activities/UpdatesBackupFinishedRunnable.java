/*
 * Runnable that calls UpdatesBackupOverlay.hideLayoutOnBackupFinished on the Updates instance
 * captured at construction whenever it runs.
 */
package com.velvavik.activities;

public final class UpdatesBackupFinishedRunnable implements Runnable {

    public final Updates updates;

    public UpdatesBackupFinishedRunnable(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void run() {
        UpdatesBackupOverlay.hideLayoutOnBackupFinished(updates);
    }
}
