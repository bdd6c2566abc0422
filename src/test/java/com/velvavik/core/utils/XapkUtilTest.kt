/*
 * Checks XapkUtil on zips built in a temporary folder: unzip writes every entry with nested paths
 * kept, reports the target folder and reports progress per entry, and isXapk accepts only readable
 * zips that hold an APK.
 */
package com.velvavik.core.utils

import com.velvavik.core.listener.XapkInstallationListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class XapkUtilTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each entry's content is its own name, so a written file can be matched to its entry by
     * reading it back.
     */
    private fun zip(vararg names: String): File {
        val f = tmp.newFile("app.xapk")
        ZipOutputStream(FileOutputStream(f)).use { z ->
            names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()); z.closeEntry() }
        }
        return f
    }

    @Test
    fun unzipsEveryEntryAndReportsProgress() {
        val xapk = zip("base.apk", "split_config.arm64_v8a.apk", "manifest.json", "Android/obb/com.a/main.1.com.a.obb")
        assertTrue(XapkUtil().isXapk(xapk))
        val steps = ArrayList<Int>()
        var unzipped: File? = null
        val listener = object : XapkInstallationListener {
            override fun unzippingApk() {}
            override fun unzippingObb(obbDirInternal: File?) {}
            override fun unzippedApk(apkDirInternal: File?) { unzipped = apkDirInternal }
            override fun installingApk() {}
            override fun installationFailed(message: String?) {}
            override fun notEnoughSpace() {}
            override fun updateProgress(progress: Int) { steps.add(progress) }
        }
        val dest = tmp.newFolder("out")
        assertTrue(XapkUtil().unzip(xapk, dest, listener))
        assertEquals(dest, unzipped)
        // Four entries give four steps matching entry n of 4 reporting n * 100 / 4: 25, 50, 75,
        // 100.
        assertEquals(listOf(25, 50, 75, 100), steps)
        assertEquals("base.apk", File(dest, "base.apk").readText())
        // The obb entry keeps its folder path under dest instead of being flattened.
        assertTrue(File(dest, "Android/obb/com.a/main.1.com.a.obb").isFile)
    }

    @Test
    fun onlyZipsWithApksAreXapks() {
        // A valid zip without an .apk entry and a file that is not a zip at all are both rejected.
        assertFalse(XapkUtil().isXapk(zip("readme.txt")))
        val plain = tmp.newFile("plain.xapk").apply { writeText("not a zip") }
        assertFalse(XapkUtil().isXapk(plain))
        // The extension check ignores case.
        assertTrue(XapkUtil.isXapkValidExtension("App.XAPK"))
    }
}
