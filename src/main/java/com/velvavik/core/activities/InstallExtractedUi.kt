package com.velvavik.core.activities

import android.os.Build
import com.velvavik.core.R
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref

// Route decision after extraction: a single APK and several APKs take different install paths
// on API 21+. On API < 21 a single APK is installed directly and several APKs show an error.
internal fun installExtractedUi(
    activity: InstallerActivity,
    unzipped: Ref.BooleanRef,
    files: ArrayList<File>,
    fileZipped: Ref.ObjectRef<File>
) {
    activity.detailView?.text = ""
    activity.progressBar?.progress = 0
    // Only attempt install if extraction succeeded
    if (unzipped.element) {
        // The count includes any non-APK entries, so one APK plus another file takes the split
        // path.
        if (files.size == 1) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.installSplits(files)
            } else {
                activity.installWithBestMethod(activity, files[0])
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.installSplitsNamed(fileZipped.element, files)
            } else {
                activity.messageView?.setText(R.string.error_install_splits_unsupported)
            }
        }
    } else {
        // This is the only message shown for a failed extraction. Nothing is installed.
        activity.messageView?.setText(R.string.error_unzipping)
    }
}
