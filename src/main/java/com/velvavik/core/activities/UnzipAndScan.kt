package com.velvavik.core.activities

import android.content.pm.PackageManager
import android.os.Build
import com.velvavik.core.utils.Helper
import com.velvavik.core.utils.XapkUtil
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Unzips an XAPK into a subfolder of the tmp folder, collects the extracted files, reads the
// package name from the first APK found, then updates the UI on the main thread.
internal suspend fun unzipAndScan(
    activity: InstallerActivity,
    path: String,
    fileZipped: Ref.ObjectRef<File>,
    unzipped: Ref.BooleanRef,
    files: ArrayList<File>
) {
    // Reset any previous installation state
    activity.resetState(path)
    try {
        // Make sure the tmp folder exists
        val filepathTmp = Helper().getPathTmp(activity)
        val tmpDir = File(filepathTmp)
        if (!tmpDir.exists()) tmpDir.mkdirs()
        fileZipped.element = File(path)
        val destPath = tmpDir.absolutePath
        val fileName = fileZipped.element!!.name
        // A name without a dot makes lastIndexOf return -1, so substring throws. The catch below
        // handles it, and this call leaves unzipped unchanged.
        val baseFileName = fileName.substring(0, fileName.lastIndexOf("."))
        // Create a subdir named after this XAPK
        val unzipDir = File(destPath + "/" + baseFileName)
        if (!unzipDir.exists()) {
            unzipDir.mkdirs()
        }
        activity.xapkUtil = XapkUtil()
        val unzippedResult = activity.xapkUtil!!.unzip(fileZipped.element, unzipDir, activity)
        unzipped.element = unzippedResult
        if (unzipped.element) {
            // listFiles returns null on an I/O error. Its order is unspecified, so which APK
            // counts as first can vary.
            val extractedFiles = unzipDir.listFiles()
            if (extractedFiles != null) {
                // Use addAll to update the mutable list instead of assigning a new reference
                files.addAll(extractedFiles)
            }
            // After unzipping, scan for an APK and try to read its package name
            for (file in files) {
                // Once targetPackage is set, later APKs are not read, and neither is the rest of
                // this loop's work.
                if (activity.targetPackage == null && file.name.endsWith(".apk")) {
                    val archiveFilePath = file.absolutePath
                    val pm: PackageManager = activity.packageManager
                    val info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_META_DATA)
                    if (info != null) {
                        // Package name is only read on Android 5.0+
                        if (Build.VERSION.SDK_INT >= 21) {
                            activity.targetPackage = info.packageName
                        }
                    }
                }
            }
        }
    } catch (ex: Exception) {
        // Failures are only logged. The UI update below still runs.
        ex.printStackTrace()
    }
    // Update the UI after extraction, whether it succeeded or not
    withContext(Dispatchers.Main) {
        // files holds every extracted entry, not only APKs, and its size decides the install
        // route.
        installExtractedUi(activity, unzipped, files, fileZipped)
    }
}
