/*
 * Callbacks for a backup run: start for each app, then setup and integer progress updates for
 * building an XAPK, and finally the full list of apps or a not-enough-space notice for one app.
 */
package com.velvavik.core.listener;

import com.velvavik.core.models.AppToBackup;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public interface BackupProcessListener {
    void startBackupProcess(@NotNull AppToBackup appToBackup);
    void initMakingXapkProgress(@NotNull String data);
    void setMakingXapkProgress(int progress);
    void finishBackupProcess(@NotNull ArrayList<AppToBackup> appsToBackup);
    void noEnoughSpaceBackupProcess(@NotNull AppToBackup appToBackup);
}
