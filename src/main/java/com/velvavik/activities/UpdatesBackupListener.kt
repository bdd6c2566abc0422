/*
 * Turns backup callbacks into UI work on Updates by posting a matching runnable through
 * runOnUiThread for start, finish, failure and low space.
 */
package com.velvavik.activities

import com.velvavik.listener.BackupListener

class UpdatesBackupListener(private val updates: Updates) : BackupListener {
    /**
     * Progress and zipping are ignored, and the filename and failure message are not passed on.
     */
    override fun updateProgress(progress: Int) {
    }

    override fun backupStarted() {
        updates.runOnUiThread(UpdatesBackupStartedRunnable(updates))
    }

    override fun backupFinished(filename: String) {
        updates.runOnUiThread(UpdatesBackupFinishedRunnable(updates))
    }

    override fun backupFailed(message: String?) {
        updates.runOnUiThread(UpdatesBackupFailedRunnable(updates))
    }

    override fun notEnoughSpace() {
        updates.runOnUiThread(UpdatesNotEnoughSpaceRunnable(updates))
    }

    override fun zipping() {}
}
