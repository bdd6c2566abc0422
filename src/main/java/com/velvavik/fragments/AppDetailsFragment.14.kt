package com.velvavik.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.velvavik.R
import com.velvavik.models.Update

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    private var mIconImage: ImageView? = null
    private var mTitleText: TextView? = null

    private var mActionView: View? = null
    internal var mAppBarLayout: AppBarLayout? = null

    // Refreshes the download state shown for the current app when a download event for it arrives.
    inner class RefreshUpdateDownloadProgress(private val actionCode: Int, private val update: Update?) : Runnable {
        override fun run() {
            if (actionCode == 101) {
                // Only events whose package matches the shown app, ignoring case, touch this
                // screen. A null appInfo or package makes the event a no-op.
                if (appInfo != null && update?.packagename != null && update.packagename.equals(appInfo!!.packagename, ignoreCase = true)) {
                    updateDownloadProgress(update)
                }
            } else if (actionCode == 107) {
                // The app bar collapses for every 107 event, even one for another app. The
                // progress clear below also runs whatever the package.
                mAppBarLayout?.setExpanded(false, true)
                if (appInfo != null && update?.packagename != null && update.packagename.equals(appInfo!!.packagename, ignoreCase = true)) {
                    updateDownloadProgress(update)
                }
                clearUpdateProgress()
            } else {
                // Any code other than 101 or 107 reloads the screen through a background task, but
                // only for the shown app.
                if (appInfo != null && update?.packagename != null && update.packagename.equals(appInfo!!.packagename, ignoreCase = true)) {
                    // The runnable may run after the fragment is detached. A null activity skips
                    // the work instead of throwing, as requireActivity would.
                    val activity = activity
                    if (activity != null) {
                        startBackgroundTask(activity)
                    }
                }
            }
        }
    }

    // Updates the screen according to the result code of a root install or uninstall of the current app.
    inner class UpdateRootInstalling(private val packageName: String, private val resultCode: Int) : Runnable {

        override fun run() {
            if (appInfo != null && appInfo!!.packagename != null && appInfo!!.packagename.equals(packageName, ignoreCase = true)) {
                // Each pair of codes (301/351, 302/352, 303/353) gets the same handling. Result
                // codes not listed here change nothing.
                if (resultCode == 301 || resultCode == 351) {
                    showInstalling()
                } else if (resultCode == 302 || resultCode == 352) {
                    val activity = activity
                    if (activity != null) {
                        showInstalledState(activity)
                    }
                } else if (resultCode == 303 || resultCode == 353) {
                    val activity = activity
                    if (activity != null) {
                        // The dialog is shown first, then the button returns to its install-ready
                        // state.
                        showMessageDialog(getString(R.string.msg_install_failed))
                        showInstallReady(activity)
                    }
                } else if (resultCode == 304) {
                    val activity = activity
                    if (activity != null) {
                        showMessageDialog(getString(R.string.msg_root_install_failed_invalid_versioncode))
                        showInstallReady(activity)
                    }
                } else if (resultCode == 305) {
                    showUninstalling()
                } else if (resultCode == 306) {
                    val activity = activity
                    if (activity != null) {
                        showInstallButton2(activity)
                    }
                } else if (resultCode == 307) {
                    val activity = activity
                    if (activity != null) {
                        showMessageDialog(getString(R.string.error_generico))
                        startBackgroundTask(activity)
                    }
                }
            }
        }
    }
}
