package com.velvavik.core.activities

import android.view.View

// Switches the screen from the indeterminate copy state to the install state and starts the install.
internal fun prepareInstallUi(activity: InstallerActivity) {
    activity.progressBar?.isIndeterminate = false
    activity.messageView?.text = ""
    activity.installLabel?.visibility = View.VISIBLE
    activity.spinnerLabel?.visibility = View.GONE
    // Installs whatever apkPath holds, even when the copy step set nothing.
    activity.installApk(activity.apkPath)
}
