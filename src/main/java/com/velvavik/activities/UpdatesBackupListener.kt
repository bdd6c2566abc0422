package com.velvavik.activities

import android.view.View
import com.velvavik.listener.BackupListener

/**
 * Shows the loading overlay while a backup runs. It hides it on finish, failure or lack of space.
 * runOnUiThread lets these callbacks arrive from any thread.
 */
class UpdatesBackupListener(private val updates: Updates) : BackupListener {
    /**
     * Progress and zipping steps leave the overlay unchanged.
     */
    override fun updateProgress(progress: Int) {
    }

    override fun backupStarted() {
        updates.runOnUiThread {
            updates.loadingLayout!!.visibility = View.VISIBLE
        }
    }

    override fun backupFinished(filename: String) {
        updates.runOnUiThread {
            updates.loadingLayout!!.visibility = View.GONE
        }
    }

    override fun backupFailed(message: String?) {
        updates.runOnUiThread {
            updates.loadingLayout!!.visibility = View.GONE
        }
    }

    override fun notEnoughSpace() {
        updates.runOnUiThread {
            updates.loadingLayout!!.visibility = View.GONE
        }
    }

    override fun zipping() {}
}
