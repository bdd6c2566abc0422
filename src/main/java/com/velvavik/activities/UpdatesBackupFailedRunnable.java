package com.velvavik.activities;

/**
 * Calls UpdatesBackupOverlay.hideLayoutOnBackupFailed with the updates instance captured at
 * construction.
 */
public final class UpdatesBackupFailedRunnable implements Runnable {
    public final Updates updates;

    public UpdatesBackupFailedRunnable(Updates updates) { // 初始化 updates.
        this.updates = updates;
    }

    @Override
    public final void run() {
        UpdatesBackupOverlay.hideLayoutOnBackupFailed(this.updates);
    }
}
