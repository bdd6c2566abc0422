package com.velvavik.activities;

/**
 * Captures the Updates screen so the deferred call acts on that instance.
 */
public final class UpdatesInitTaskRunnableB implements Runnable {

    public final Updates updates;

    public UpdatesInitTaskRunnableB(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void run() {
        Updates$initListeners$6.hideLayoutOnBackupFinished(updates);
    }
}
