package com.velvavik.util

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.velvavik.listener.BackupListener
import com.velvavik.models.App
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** Backing up an installed app copies its APK, or zips its split APKs, into the backup folder. */
@RunWith(RobolectricTestRunner::class)
class BackupAppUtilTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val events = ArrayList<String>()
    private val listener = object : BackupListener {
        override fun backupStarted() { events.add("started") }
        override fun zipping() { events.add("zipping") }
        override fun updateProgress(progress: Int) {}
        override fun backupFinished(zipPath: String) { events.add("finished $zipPath") }
        override fun backupFailed(appName: String?) { events.add("failed $appName") }
        override fun notEnoughSpace() { events.add("no space") }
    }

    private fun install(pkg: String, vararg apks: File): App {
        val info = PackageInfo()
        info.packageName = pkg
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = pkg
        info.applicationInfo!!.sourceDir = apks[0].path
        if (apks.size > 1) info.applicationInfo!!.splitSourceDirs = apks.drop(1).map { it.path }.toTypedArray()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        val app = App()
        app.packagename = pkg
        app.name = "Sample"
        app.versionCode = "7"
        return app
    }

    private fun apk(name: String, size: Int) = tmp.newFile(name).apply { writeBytes(ByteArray(size) { (it * 31 + size).toByte() }) }

    @Test
    fun copiesTheApkIntoTheBackupFolder() {
        val context = RuntimeEnvironment.getApplication()
        val base = apk("base.apk", 100_000)
        BackupAppUtil(listener).backupApp(context, install("com.sample.one", base))

        val backup = File(StaticResources.getPathBackup(context) + "com.sample.one_7.apk")
        assertArrayEquals(base.readBytes(), backup.readBytes())
        assertEquals(listOf("started", "finished " + backup.absolutePath), events)
    }

    @Test
    fun zipsSplitApksIntoOneXapk() {
        val context = RuntimeEnvironment.getApplication()
        val base = apk("base.apk", 5000)
        val split = apk("split_config.en.apk", 300)
        BackupAppUtil(listener).backupApp(context, install("com.sample.two", base, split))

        val backup = File(StaticResources.getPathBackup(context) + "com.sample.two_7.xapk")
        ZipFile(backup).use { zip ->
            assertArrayEquals(base.readBytes(), zip.getInputStream(zip.getEntry("base.apk")).readBytes())
            assertArrayEquals(split.readBytes(), zip.getInputStream(zip.getEntry("split_config.en.apk")).readBytes())
        }
        assertEquals(listOf("started", "zipping", "finished " + backup.absolutePath), events)
    }

    @Test
    fun reportsFailureForAnAppThatIsNotInstalled() {
        val app = App()
        app.packagename = "com.sample.absent"
        app.name = "Absent"
        BackupAppUtil(listener).backupApp(RuntimeEnvironment.getApplication(), app)
        assertEquals(listOf("failed Absent"), events)
    }
}
