package com.velvavik.activities;

/**
 * Captures Updates so the not-enough-space callback hides that screen's layout.
 */
public final class UpdatesInitTaskRunnableD implements Runnable {

    public final Updates updates;

    public UpdatesInitTaskRunnableD(Updates updates) {
        this.updates = updates;
    }

    @Override
    public void run() {
        Updates$initListeners$6.hideLayoutOnNotEnoughSpace(updates);
    }
}
