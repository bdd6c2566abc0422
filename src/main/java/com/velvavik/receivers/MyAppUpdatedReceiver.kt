/*
 * Reacts to a broadcast by logging an analytics event, resetting several stored settings and
 * cancelling notification 259, then cleans up on a background coroutine. onReceive saves the
 * context in appContext and calls goAsync so the broadcast stays alive. It then launches
 * cleanupUpdatedApp on the IO dispatcher. That method removes database rows, and optionally APK
 * files, for this app's own package name, then finishes the pending result on the main thread.
 */
package com.velvavik.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.Update
import com.velvavik.util.DBManager
import com.velvavik.util.Log
import com.velvavik.util.NotificationManager
import com.velvavik.util.StaticResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyAppUpdatedReceiver : BroadcastReceiver() {
    /**
     * Assigned in onReceive before the coroutine starts; cleanupUpdatedApp reads it with !!, so
     * that order must hold.
     */
    private var appContext: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (UptodownApp.isDebugVersion()) {
            Log.appendLog(context, "::::::::::::::::MyAppUpdatedReceiver::::::::::::::::")
        }
        FirebaseAnalytics.getInstance(context).logEvent("uptodown_updated", null)
        appContext = context
        SettingsPreferences.setLastTimeNpgStableVersionsChecked(context, null)
        SettingsPreferences.setSettingsUTDSended(context, false)
        SettingsPreferences.setStatusCode526(context, false)
        NotificationManager.cancelNotification(context, 259)
        // goAsync lets work continue after onReceive returns, but the returned result must be
        // finished later; cleanupUpdatedApp does that even after an exception.
        val pendingResult: PendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            cleanupUpdatedApp(pendingResult)
        }
    }

    // Removes the stored update data of this app and finishes the async broadcast on the main thread
    private suspend fun cleanupUpdatedApp(pendingResult: PendingResult){
        withContext(Dispatchers.IO) {
            try {
                val packageName = appContext!!.packageName
                val db: DBManager = DBManager.getInstance(appContext)
                db.abrir()

                val app: Update? = db.getUpdate(packageName)
                // Files and file-linked rows are removed only when a stored update with an APK
                // file name exists; otherwise only the app row below is deleted.
                if (app != null && app.nameApkFile != null) {
                    // The APK files are deleted only when the setting is on, but the database rows
                    // below are removed either way.
                    if (SettingsPreferences.isDeleteApk(appContext!!)) {
                        StaticResources.deleteApk(appContext!!, app.nameApkFile)
                        StaticResources.deleteApkUpdate(appContext!!, app.nameApkFile)
                    }
                    db.borrarUpdate(packageName)
                    db.deleteDownloadByApkName(app.nameApkFile)
                    // Root installation rows are matched by full path, directory plus file name,
                    // so both the downloads folder and the downloaded-updates folder are checked.
                    db.deleteRootInstallationsByFilePath(
                        StaticResources.getPathDownloads(appContext!!)
                                + app.nameApkFile
                    )
                    db.deleteRootInstallationsByFilePath(
                        StaticResources.getPathUpdatesDownloaded(appContext!!)
                                + app.nameApkFile
                    )
                }
                db.borrarApp(packageName)
                db.cerrar()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Sits outside the try block, so the pending result is finished on the main thread
            // whether or not the cleanup threw.
            withContext(Dispatchers.Main) {
                pendingResult.finish()
            }
        }
    }
}
