package com.velvavik.activities;

/**
 * Captures Updates so the backup-started callback updates that screen's layout.
 */
public final class UpdatesInitTaskRunnableC implements Runnable {

    public final Updates updates;

    public UpdatesInitTaskRunnableC(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void run() {
        Updates$initListeners$6.showLayoutOnBackupStarted(updates);
    }
}
