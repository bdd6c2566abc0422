package com.velvavik.activities;

import android.view.View;

/**
 * The loading overlay steps of a backup run from the Updates screen (UpdatesBackupListener posts
 * them to the main thread through UpdatesBackupFailedRunnable and UpdatesBackupFinishedRunnable/UpdatesBackupStartedRunnable/UpdatesNotEnoughSpaceRunnable).
 */
public final class UpdatesBackupOverlay {
    private UpdatesBackupOverlay() {
    }

    private static void setOverlay(Updates updates, int visibility) {
        if (updates.getLoadingLayout() != null) updates.getLoadingLayout().setVisibility(visibility);
    }

    public static void hideLayoutOnBackupFailed(Updates updates) {
        setOverlay(updates, View.GONE);
    }

    public static void hideLayoutOnBackupFinished(Updates updates) {
        setOverlay(updates, View.GONE);
    }

    public static void showLayoutOnBackupStarted(Updates updates) {
        setOverlay(updates, View.VISIBLE);
    }

    public static void hideLayoutOnNotEnoughSpace(Updates updates) {
        setOverlay(updates, View.GONE);
    }
}
