/*
 * Runnable that calls UpdatesBackupOverlay.showLayoutOnBackupStarted on the Updates instance
 * captured at construction whenever it runs.
 */
package com.velvavik.activities;

public final class UpdatesBackupStartedRunnable implements Runnable {

    public final Updates updates;

    public UpdatesBackupStartedRunnable(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void run() {
        UpdatesBackupOverlay.showLayoutOnBackupStarted(updates);
    }
}
