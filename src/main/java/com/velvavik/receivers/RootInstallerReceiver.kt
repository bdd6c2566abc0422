/*
 * Receives root or system installation results through a ResultReceiver and forwards them to the
 * topmost activity in StaticResources.activity_stack, but only while the app is in the foreground.
 * For most screens, the bundle's "packageName" and the result code go to that activity's
 * UpdateRootInstalling. If it returns a non-null runnable, that runnable runs on the activity's UI
 * thread. InstallerActivity instead either shows installing progress or closes, depending on the
 * code. Results that reach no matching activity are dropped.
 */
package com.velvavik.receivers

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.MainActivity
import com.velvavik.activities.MyApps
import com.velvavik.activities.MyDownloads
import com.velvavik.activities.OldVersionsActivity
import com.velvavik.activities.Updates
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.core.utils.Const
import com.velvavik.tv.ui.activity.TvAppDetailActivity
import com.velvavik.util.StaticResources

/**
 * ResultReceiver is Parcelable, and this lint check would otherwise ask the subclass for its own
 * CREATOR field.
 */
@SuppressLint("ParcelCreator")
class RootInstallerReceiver(handler: Handler?) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        val packageName: String? = resultData.getString("packageName")
        // Results are discarded when the app is in the background or no activity is tracked.
        if (UptodownApp.isForeground() && StaticResources.activity_stack!!.size > 0) {
            val baseActivity: Activity? =
                StaticResources.activity_stack!![StaticResources.activity_stack!!.size - 1]
            if (baseActivity is Updates) {
                if (packageName != null) baseActivity.UpdateRootInstalling(
                    packageName,
                    resultCode
                )?.let { baseActivity.runOnUiThread(it) }
            } else if (baseActivity is MyApps) {
                // Like most other branches, this one needs packageName. The call is skipped when the
                // bundle has no "packageName".
                if (packageName != null) baseActivity.UpdateRootInstalling(
                    packageName,
                    resultCode
                )?.let { baseActivity.runOnUiThread(it) }
            } else if (baseActivity is AppDetailActivity) {
                if (packageName != null) baseActivity.UpdateRootInstalling(
                    packageName,
                    resultCode
                )?.let { baseActivity.runOnUiThread(it) }
            } else if (baseActivity is MyDownloads) {
                // MyDownloads gets only the result code, so the package name is not needed on this
                // path.
                baseActivity.UpdateRootInstalling(resultCode)?.let { baseActivity.runOnUiThread(it) }
            } else if (baseActivity is OldVersionsActivity) {
                // Unlike the other package-based branches, this one passes packageName through
                // even when the bundle lacks it.
                baseActivity.UpdateRootInstalling(
                    packageName,
                    resultCode
                )?.let { baseActivity.runOnUiThread(it) }
            } else if (baseActivity is InstallerActivity) {
                // Either installing code calls installingApk; any other code closes the installer
                // screen.
                if (resultCode == Const.AS_ROOT_INSTALLING || resultCode == Const.AS_SYSTEM_INSTALLING) {
                    baseActivity.installingApk()
                } else {
                    baseActivity.finish()
                }
            } else if (baseActivity is TvAppDetailActivity) {
                if (packageName != null) baseActivity.UpdateRootInstalling(
                    packageName,
                    resultCode
                )?.let { baseActivity.runOnUiThread(it) }
            } else if (baseActivity is MainActivity) {
                // MainActivity's overload takes the arguments in the opposite order, result code
                // first.
                if (packageName != null) baseActivity.UpdateRootInstalling(
                    resultCode,
                    packageName
                )?.let { baseActivity.runOnUiThread(it) }
            }
        }
    }
}
