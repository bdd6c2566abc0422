/*
 * Copies a content URI into the tmp folder under the file's base name, records that copy as the
 * activity's APK path, then prepares the install UI on the main thread. The UI step also runs when
 * the extension is unsupported or no stream opens, leaving apkPath unchanged.
 */
package com.velvavik.core.activities

import android.net.Uri
import com.velvavik.core.utils.Helper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies a content URI with a supported extension into the tmp folder, then prepares the
// install UI on the main thread.
internal suspend fun copyUriToTmp(activity: InstallerActivity,
                                 fileName: String,
                                 uri: Uri
) {
    if (Helper().hasSupportedExtension(fileName)) {
        val input = activity.contentResolver.openInputStream(uri)
        if (input != null) {
            val bufferSize = 8192
            val buffer = ByteArray(bufferSize)
            var bytesIn: Int
            val filepathTmp = Helper().getPathTmp(activity)
            val destFile = File(filepathTmp)
            if (!destFile.exists()) {
                destFile.mkdirs()
            }
            val fOut = File(filepathTmp + "/" + File(fileName).name)
            // Rejects names whose canonical parent is not the tmp folder, such as "..", and
            // returns without preparing the UI.
            if (fOut.canonicalFile.parentFile != destFile.canonicalFile) {
                input.close()
                return
            }
            // The loop ends when read returns -1 at end of stream.
            input.use { _ ->
                FileOutputStream(fOut).use { output ->
                    while (input.read(buffer, 0, bufferSize).also { bytesIn = it } > 0) {
                        output.write(buffer, 0, bytesIn)
                    }
                }
            }
            activity.apkPath = fOut.absolutePath
        }
    }
    withContext(Dispatchers.Main) {
        prepareInstallUi(activity)
    }
}
