/*
 * Reacts to package-replaced broadcasts by cleaning up the stored update and download records for
 * the replaced package, then refreshing whichever screen is on top. onReceive filters the action
 * and drops a repeat of the same event within two seconds, using companion state shared across
 * receiver instances. It then calls goAsync and hands the package name to processPackageReplaced
 * on an IO coroutine. That method works through DBManager between abrir and cerrar and may post a
 * notification. Its last step calls finish on the pending result so the broadcast is released.
 */
package com.velvavik.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.MyApps
import com.velvavik.activities.OldVersionsActivity
import com.velvavik.activities.Updates
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.activities.preferences.CoreSettings
import com.velvavik.tv.ui.activity.TvAppDetailActivity
import com.velvavik.util.DBManager
import com.velvavik.util.NotificationManager
import com.velvavik.util.StaticResources

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdatedReceiver : BroadcastReceiver() {
    /**
     * Set on every onReceive so the coroutine started there can reach the context; if it is still
     * null, processPackageReplaced skips its work but still finishes the pending result.
     */
    private var context: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        try {
            // A broadcast without an action, or without a package in its data URI, is ignored.
            val action: String = intent.action ?: return
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED, ignoreCase = true)) {
                val isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                val data = intent.data
                val packageName = data?.schemeSpecificPart ?: return

                // Skip the same broadcast when it arrives again within 2 seconds
                var send = true
                // The key joins the action, package name and replacing flag. A second
                // ACTION_PACKAGE_REPLACED for the same package and flag arriving 1500 ms after the
                // first is dropped, while one arriving at 2500 ms is processed.
                val event = action + packageName + isReplacing
                val currentTime = System.currentTimeMillis()
                if (event.equals(lastEvent, ignoreCase = true) && currentTime - lastEventTime <= 2000) {
                    send = false
                }

                // Time and key are updated even for a dropped event, so a steady stream of repeats
                // arriving less than two seconds apart keeps being dropped.
                lastEventTime = currentTime
                lastEvent = event

                if (send) {
                    // goAsync keeps the broadcast alive after onReceive returns, and the pending
                    // result must be finished; processPackageReplaced does that as its final step.
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        processPackageReplaced(packageName, pendingResult)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun processPackageReplaced(packageName: String, pendingResult: PendingResult) {
        withContext(Dispatchers.IO) {
            try {
                val localContext = context ?: return@withContext
                val dbManager = DBManager.getInstance(localContext)
                dbManager.abrir()
                val updateFromDB = dbManager.getUpdate(packageName)
                // Cleanup runs only when a stored update for this package names an APK file. That
                // file name is used for the deletions and also for the root-installation paths,
                // which are built by prefixing it with the downloads directory and with the
                // updates-downloaded directory.
                if (updateFromDB?.nameApkFile != null) {
                    if (SettingsPreferences.isDeleteApk(localContext)) {
                        StaticResources.deleteApk(localContext, updateFromDB.nameApkFile)
                        StaticResources.deleteApkUpdate(localContext, updateFromDB.nameApkFile)
                    }
                    dbManager.borrarUpdate(packageName)
                    dbManager.deleteDownloadByApkName(updateFromDB.nameApkFile)
                    dbManager.deleteRootInstallationsByFilePath(StaticResources.getPathDownloads(localContext) + updateFromDB.nameApkFile)
                    dbManager.deleteRootInstallationsByFilePath(StaticResources.getPathUpdatesDownloaded(localContext) + updateFromDB.nameApkFile)
                }
                // cerrar runs whether or not an update row was found.
                dbManager.cerrar()

                val packagenameInstalled = SettingsPreferences.getPackagenameInstall(localContext)
                // The recorded install package is matched case-insensitively and cleared once it
                // matches, so the notification is sent at most once per recorded install. It is
                // suppressed only when the device is rooted and updating without user confirmation
                // is enabled.
                if (packagenameInstalled != null && packagenameInstalled.equals(packageName, ignoreCase = true)) {
                    SettingsPreferences.setPackagenameInstall(localContext, null)
                    val coreSettings = CoreSettings(localContext)
                    if (!(coreSettings.isDeviceRooted() && SettingsPreferences.isUpdateWithoutUserConfirmation(localContext))) {
                        NotificationManager.sendNotification(localContext, true)
                    }
                }
                // Only the top of the activity stack is refreshed, and only if it is one of the
                // listed screens and its active flag is set. The runnables are posted to that
                // activity's UI thread because this code runs on IO.
                if (UptodownApp.isForeground() && StaticResources.activity_stack!!.isNotEmpty()) {
                    val activity = StaticResources.activity_stack!![StaticResources.activity_stack!!.size - 1]
                    when (activity) {
                        is OldVersionsActivity -> {
                            if (activity.active) {
                                activity.runOnUiThread(activity.UpdateUI(packageName))
                            }
                        }
                        is AppDetailActivity -> {
                            if (activity.active) {
                                activity.runOnUiThread(activity.UpdateStatus(packageName))
                            }
                        }
                        is MyApps -> {
                            if (activity.active) {
                                activity.runOnUiThread(activity.LoadAppsRunnable())
                            }
                        }
                        is Updates -> {
                            if (activity.active) {
                                activity.runOnUiThread(activity.LoadAppsRunnable())
                            }
                        }
                        is TvAppDetailActivity -> {
                            if (activity.active) {
                                activity.runOnUiThread(activity.UpdateStatus(packageName))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // finish is reached after the IO block whether that block completed, returned early or
        // caught an exception.
        withContext(Dispatchers.Main) {
            pendingResult.finish()
        }
    }

    companion object {
        /**
         * Kept in the companion object so the duplicate check spans receiver instances.
         */
        private var lastEvent: String? = null
        private var lastEventTime: Long = 0
    }
}
