/*
 * Turns package-installer session results into app-wide broadcasts and then stops. A pending user
 * action (-1) broadcasts a confirmation-pending status with the package name and opens
 * ConfirmationIntentWrapperActivity, handing it the system's confirmation intent. A result of 0
 * broadcasts success. Any other status goes through describeStatus into a failure broadcast
 * carrying a readable message. Every broadcast uses CUSTOM_ACTION_INSTALLATION_STATUS and the
 * companion's extra keys, so receivers must read those keys.
 */
package com.velvavik.core.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import com.velvavik.core.R
import com.velvavik.core.activities.ConfirmationIntentWrapperActivity

class SplitApksEventsService : Service() {
    override fun onBind(intent: Intent): IBinder? = null

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // With no status extra the value stays -999, which reaches the else branch and produces
        // the unknown-error text with "Status=-999".
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        if (status == -1) {
            sendStatusBroadcast(STATUS_CONFIRMATION_PENDING,
                    intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME))

            val confirmationIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)

            //Create the wrapper intent
            val wrapperIntent = Intent(this, ConfirmationIntentWrapperActivity::class.java)
            wrapperIntent.putExtra("com.velvavik.sapk.confirmation_intent", confirmationIntent)
            // A Service has no activity task of its own, so startActivity from here requires this
            // flag.
            wrapperIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)

            //Start the activity that will trigger the confirmation intent
            startActivity(wrapperIntent)
        } else if (status == 0) {
            sendStatusBroadcast(STATUS_SUCCESS, intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME))
        } else {
            val errorMsg = describeStatus(status, intent)

            sendErrorBroadcast(errorMsg)
        }

        // Each start handles exactly one event; START_NOT_STICKY keeps the system from restarting
        // the service after it stops.
        stopSelf()
        return Service.START_NOT_STICKY
    }

    /**
     * Interprets the PackageInstaller status and returns a more human friendly version.
     */
    private fun describeStatus(status: Int, statusIntent: Intent): String {
        // This default survives only for statuses outside 1 to 7, so status 9 yields the
        // unknown-error string followed by ": Status=9".
        var errorMessage = getString(R.string.error_unknown) + ": Status=" + status
        when (status) {
            1 -> // STATUS_FAILURE
                errorMessage = "STATUS_FAILURE"
            2 -> {
                // STATUS_FAILURE_BLOCKED
                val otherPackage = statusIntent.getStringExtra(
                        "android.content.pm.extra.OTHER_PACKAGE_NAME"
                )
                val otherPackageName = if (otherPackage != null) {
                    // "device" is used both when the extra is absent and when the blocking app's
                    // label can't be read.
                    getAppLabel(applicationContext, otherPackage) ?: "device"
                } else "device"
                errorMessage = "Installation was blocked by $otherPackageName"
            }
            3 -> errorMessage = getString(R.string.xapk_installation_cancelled_by_user) //STATUS_FAILURE_ABORTED
            4 -> errorMessage = "STATUS_FAILURE_INVALID"
            5 -> errorMessage = "STATUS_FAILURE_CONFLICT"
            6 -> errorMessage = "STATUS_FAILURE_STORAGE"
            7 -> errorMessage = "STATUS_FAILURE_INCOMPATIBLE"
        }
        val statusMessage = statusIntent.getStringExtra(
                "android.content.pm.extra.STATUS_MESSAGE"
        )
        // The system detail text is appended after the mapped name, giving for example
        // "STATUS_FAILURE_STORAGE: " plus that text.
        if (statusMessage != null) {
            errorMessage = "$errorMessage: $statusMessage"
        }
        return errorMessage
    }

    /**
     * Sends a broadcast to activities that may need to know the current error.
     */
    private fun sendErrorBroadcast(error: String) {
        val errorIntent = Intent(CUSTOM_ACTION_INSTALLATION_STATUS)
        errorIntent.putExtra(EXTRA_INSTALLATION_STATUS, STATUS_FAILURE)
        errorIntent.putExtra(EXTRA_ERROR, error)
        sendBroadcast(errorIntent)
    }

    private fun sendStatusBroadcast(status: Int, packagename: String?) {
        val statusIntent = Intent(CUSTOM_ACTION_INSTALLATION_STATUS)
        statusIntent.putExtra(EXTRA_INSTALLATION_STATUS, status)
        // The package-name extra is left out entirely when the name is null, so receivers can't
        // rely on it.
        packagename?.let { statusIntent.putExtra(EXTRA_PACKAGENAME, packagename) }
        sendBroadcast(statusIntent)
    }

    /**
     * These are the broadcast's own codes, not the installer's: a pending action arrives as -1 but
     * is sent out as 1, and every failure is sent as 2.
     */
    companion object {
        const val STATUS_SUCCESS = 0
        const val STATUS_FAILURE = 2
        const val STATUS_CONFIRMATION_PENDING = 1

        const val CUSTOM_ACTION_INSTALLATION_STATUS = "com.velvavik.core.custom_action_installation_status"
        const val EXTRA_INSTALLATION_STATUS = "com.velvavik.core.installation_status"
        const val EXTRA_ERROR = "com.velvavik.core.error"
        const val EXTRA_PACKAGENAME = "com.velvavik.core.packagename"

        /**
         * Returns String with app label (app name), or null if it can't be read.
         */
        fun getAppLabel(c: Context, packageName: String): String? {
            // Any exception, such as the package not being installed, is swallowed and turns into
            // a null result.
            try {
                val packageManager = c.packageManager
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                val res = packageManager.getApplicationLabel(applicationInfo).toString()
                return res
            } catch (ignored: Exception) {
            }
            return null
        }
    }
}
