package com.velvavik.util

import android.content.Context
import com.velvavik.listener.BackupListener
import com.velvavik.models.App
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Copies an installed app's APK into the backup folder (StaticResources.getPathBackup) as
 * "packagename_versionCode.apk"; an app installed as several split APKs is zipped into one
 * ".xapk" instead. Free space is checked first. Works on the caller's thread, which the callers
 * keep off the main thread.
 */
class BackupAppUtil(private val listener: BackupListener) {

    /** Backs up the base APK and its splits, if any. */
    fun backupApp(context: Context, app: App) {
        val files = sourceFiles(context, app) ?: return
        val base = StaticResources.getPathBackup(context) + app.packagename + "_" + app.versionCode
        backup(app, files, if (files.size > 1) "$base.xapk" else "$base.apk")
    }

    /** Copies the base APK alone to destPath. */
    fun backupApk(context: Context, app: App, destPath: String) {
        val files = sourceFiles(context, app) ?: return
        backup(app, files.subList(0, 1), destPath)
    }

    private fun sourceFiles(context: Context, app: App): List<File>? {
        return try {
            val info = context.packageManager.getApplicationInfo(app.packagename!!, 0)
            listOf(File(info.sourceDir)) + info.splitSourceDirs.orEmpty().map { File(it) }
        } catch (e: Exception) {
            listener.backupFailed(app.name)
            null
        }
    }

    private fun backup(app: App, files: List<File>, destPath: String) {
        val dest = File(destPath)
        val total = files.sumOf { it.length() }
        if (dest.absoluteFile.parentFile!!.usableSpace < total) {
            listener.notEnoughSpace()
            return
        }
        listener.backupStarted()
        try {
            var done = 0L
            var percent = -1
            val copy = { f: File, out: OutputStream ->
                FileInputStream(f).use { input ->
                    val buf = ByteArray(8192)
                    var r: Int
                    while (input.read(buf).also { r = it } > 0) {
                        out.write(buf, 0, r)
                        done += r
                        val p = if (total > 0) (done * 100 / total).toInt() else 100
                        if (p != percent) {
                            percent = p
                            listener.updateProgress(p)
                        }
                    }
                }
            }
            if (files.size > 1) {
                listener.zipping()
                ZipOutputStream(dest.outputStream()).use { zip ->
                    files.forEach {
                        zip.putNextEntry(ZipEntry(it.name))
                        copy(it, zip)
                        zip.closeEntry()
                    }
                }
            } else {
                dest.outputStream().use { copy(files[0], it) }
            }
            listener.backupFinished(dest.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            dest.delete()
            listener.backupFailed(app.name)
        }
    }
}
