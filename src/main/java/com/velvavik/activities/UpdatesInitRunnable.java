package com.velvavik.activities;

/**
 * Calls Updates$initListeners$6.hideLayoutOnBackupFailed with the updates instance captured at
 * construction.
 */
public final class UpdatesInitRunnable implements Runnable {
    public final Updates updates;

    public UpdatesInitRunnable(Updates updates) { // 初始化 updates.
        this.updates = updates;
    }

    @Override
    public final void run() {
        Updates$initListeners$6.hideLayoutOnBackupFailed(this.updates);
    }
}
