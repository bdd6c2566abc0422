package com.velvavik.core.utils

import com.velvavik.core.listener.XapkInstallationListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Reads XAPK files: zip archives that hold one or more APKs (base and splits), and optionally
 * OBB data under Android/obb.
 */
class XapkUtil {

    /** True when the file is a zip that holds at least one .apk entry. */
    fun isXapk(f: File): Boolean {
        return try {
            ZipFile(f).use { zip -> zip.entries().asSequence().any { it.name.endsWith(".apk") } }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Extracts every entry of zip into destDir, reporting progress (percent of entries) to the
     * listener. Returns false when the space is short or the archive can't be read.
     */
    fun unzip(zip: File?, destDir: File, listener: XapkInstallationListener): Boolean {
        if (zip == null) return false
        try {
            ZipFile(zip).use { zipFile ->
                val entries = zipFile.entries().toList()
                if (entries.sumOf { it.size.coerceAtLeast(0) } > destDir.usableSpace) {
                    listener.notEnoughSpace()
                    return false
                }
                listener.unzippingApk()
                entries.forEachIndexed { i, entry ->
                    val out = File(destDir, entry.name)
                    val destPath = destDir.canonicalPath
                    val outPath = out.canonicalPath
                    if (outPath != destPath && !outPath.startsWith(destPath + File.separator)) {
                        throw IOException("Entry is outside the target directory: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        zipFile.getInputStream(entry).use { input ->
                            FileOutputStream(out).use { input.copyTo(it) }
                        }
                    }
                    listener.updateProgress((i + 1) * 100 / entries.size)
                }
            }
            val obbDir = File(destDir, "Android/obb")
            if (obbDir.exists()) listener.unzippingObb(obbDir)
            listener.unzippedApk(destDir)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            listener.installationFailed(e.message)
            return false
        }
    }

    companion object {
        @JvmStatic
        fun isXapkValidExtension(name: String): Boolean = name.endsWith(".xapk", ignoreCase = true)
    }
}
