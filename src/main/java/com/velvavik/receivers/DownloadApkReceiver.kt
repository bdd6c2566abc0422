/*
 * Routes download results to the screen on top of the activity stack. It posts a screen-specific
 * runnable on that screen's UI thread with the result code and, where used, the Download read from
 * the "download" key. Result code 204 on a BaseActivity shows the "msg" error text instead. When
 * the app is in the background or the stack is empty, a 204 with a message becomes a notification.
 * Other results are dropped when no listed screen is on top.
 */
package com.velvavik.receivers

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.BaseActivity
import com.velvavik.activities.MainActivity
import com.velvavik.activities.MyDownloads
import com.velvavik.activities.Updates
import com.velvavik.activities.OldVersionsActivity
import com.velvavik.models.Download
import com.velvavik.tv.ui.activity.TvAppDetailActivity
import com.velvavik.tv.ui.activity.TvMyDownloadsActivity
import com.velvavik.tv.ui.activity.TvOldVersionsActivity
import com.velvavik.util.NotificationManager
import com.velvavik.util.StaticResources

@SuppressLint("ParcelCreator")
class DownloadApkReceiver(handler: Handler?) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // download and msgError are null when the bundle is missing or lacks those keys. Most
        // branches pass a null download along, while MainActivity skips it.
        val download = resultData?.getParcelable<Download>("download") as Download?
        val msgError = resultData?.getString("msg")
        if (UptodownApp.isForeground() && StaticResources.activity_stack!!.isNotEmpty()) {
            val activity = StaticResources.activity_stack!![StaticResources.activity_stack!!.size - 1]
            // The 204 check comes first, so for an activity that is a BaseActivity a 204 result
            // never reaches the screen-specific branches below.
            if (resultCode == 204 && activity is BaseActivity) {
                activity.runOnUiThread(BaseActivity.RunnableShowDownloadMsgError(msgError, activity))
            } else if (activity is MainActivity) {
                if (download != null) {
                    activity.runOnUiThread(activity.UpdateUIMain(resultCode, download))
                }
            } else if (activity is Updates) {
                activity.runOnUiThread(activity.UpdateAdapter(resultCode, download))
            } else if (activity is MyDownloads) {
                activity.runOnUiThread(activity.UpdateAdapter(resultCode))
            } else if (activity is AppDetailActivity) {
                activity.runOnUiThread(activity.UpdateUI(resultCode, download))
            } else if (activity is TvAppDetailActivity) {
                activity.runOnUiThread(activity.UpdateUI(resultCode, download))
            } else if (activity is TvOldVersionsActivity) {
                activity.runOnUiThread(activity.UpdateUI(resultCode, download))
            } else if (activity is TvMyDownloadsActivity) {
                activity.runOnUiThread(activity.UpdateUI(resultCode, download))
            } else if (activity is OldVersionsActivity) {
                // OldVersionsActivity refreshes its adapter when the download has a version code.
                // On result code 202 it also triggers install or uninstall with the package name,
                // version code and name, which must then all be set.
                if (download?.versioncode != null) {
                    activity.runOnUiThread(activity.UpdateAdapter())
                }
                if (resultCode == 202) {
                    if (download != null) {
                        activity.runOnUiThread(activity.InstallOrUninstallApp(download.packagename!!, download.versioncode!!, download.name!!))
                    }
                }
            }
        } else {
            // Outside the foreground only 204 results carrying a message are reported; every other
            // code is discarded.
            if (resultCode == 204 && msgError != null) {
                if (UptodownApp.context != null) {
                    NotificationManager.notificationDownloadMsgError(UptodownApp.context!!, msgError)
                }
            }
        }
    }
}
