package com.velvavik.util

import android.app.Activity
import android.os.Environment
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.utils.Helper
import com.velvavik.core.utils.StaticResources as CoreStaticResources
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StaticResourcesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var locale: Locale

    @Before
    fun setLocale() {
        locale = Locale.getDefault()
        Locale.setDefault(Locale.US)
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun sizesAndCountsAreShortened() {
        assertEquals("0.50 KB", StaticResources.sizeFormatted(512))
        assertEquals("1.50 KB", StaticResources.sizeFormatted(1536))
        assertEquals("1.00 MB", StaticResources.sizeFormatted(1048576))
        assertEquals("2.00 GB", StaticResources.sizeFormatted(2L * 1024 * 1024 * 1024))
        assertEquals("999", StaticResources.numberFormatted(999))
        assertEquals("1.50K", StaticResources.numberFormatted(1500))
        assertEquals("2.50M", StaticResources.numberFormatted(2500000L))
    }

    @Test
    fun downloadsGoToTheChosenFolderElseTheDefaultOne() {
        val default = StaticResources.getPathDownloads(ctx)
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/Velvavik/Apps/", default)
        assertTrue(File(default).isDirectory)
        val sd = File(ctx.cacheDir, "sdcard/Android/data/com.velvavik").path
        SettingsPreferences.setDownloadPath(ctx, sd)
        assertEquals("$sd/", StaticResources.getPathDownloads(ctx))

        File(sd, "a.apk").writeText("x")
        File(sd, "b.xapk").writeText("x")
        File(sd, "c.txt").writeText("x")
        assertEquals(listOf("a.apk", "b.xapk"), StaticResources.getArrayAppFilesFromDownloads(ctx).map { it.name }.sorted())
        assertTrue(StaticResources.existApk(ctx, "a.apk"))
        assertTrue(StaticResources.deleteApk(ctx, "a.apk"))
        assertTrue(!StaticResources.existApk(ctx, "a.apk"))
    }

    @Test
    fun installedAppsComeFromThePackageManager() {
        val app = StaticResources.loadAppInstalled(ctx, ctx.packageName)!!
        assertEquals(ctx.packageName, app.packagename)
        assertEquals("Velvavik", app.name)
        assertEquals("414", app.versionCode)
        assertEquals(0, app.exclude)
        assertNull(StaticResources.loadAppInstalled(ctx, "com.not.installed"))

        // Excluding an app from updates is stored in the database and read back with it.
        app.exclude = 1
        DBManager.getInstance(ctx).setExcludedByUser(app)
        assertEquals(1, StaticResources.loadAppInstalled(ctx, ctx.packageName)!!.exclude)
        assertEquals(1, StaticResources.loadAppsInstalled(ctx).single { it.packagename == ctx.packageName }.exclude)
    }

    @Test
    fun checkSumIsTheFilesMd5() {
        val f = File(ctx.cacheDir, "abc.bin")
        f.writeText("abc")
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StaticResources.checkSum(f.path))
        assertNull(StaticResources.checkSum(File(ctx.cacheDir, "missing").path))
    }

    @Test
    fun aShortNameStaysWholeAndAShownScreenIsForeground() {
        assertEquals("abcdefg", Helper().nameAdapter("abcdefg", 8))
        assertEquals("abc\u2026jkl", Helper().nameAdapter("abcdefghijkl", 8))
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(CoreStaticResources.isForeground())
    }

    @Test
    fun serverErrorText() {
        assertEquals("Bad email", StaticResources.readRegErroresFromJson(JSONObject("""{"success":0,"errorMsg":"Bad email"}""")))
        assertEquals("", StaticResources.readRegErroresFromJson(JSONObject("""{"success":0}""")))
    }
}
