/*
 * Runnable that calls UpdatesBackupOverlay.hideLayoutOnNotEnoughSpace on the Updates instance
 * captured at construction whenever it runs.
 */
package com.velvavik.activities;

public final class UpdatesNotEnoughSpaceRunnable implements Runnable {

    public final Updates updates;

    public UpdatesNotEnoughSpaceRunnable(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void run() {
        UpdatesBackupOverlay.hideLayoutOnNotEnoughSpace(updates);
    }
}
