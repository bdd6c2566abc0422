/*
 * Checks the debug Console activity's buttons, with a StubServer behind both the app's debug URL
 * and the SDK's serverUrl. Each test presses one button through click, which polls until the
 * console holds a marker string. It then asserts on the printed lines or on the activity that was
 * started.
 */
package com.velvavik.activities.debug

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.velvavik.R
import com.velvavik.models.Download
import com.velvavik.sdk.UptodownSdk
import com.velvavik.stub.StubServer
import com.velvavik.tv.ui.activity.TvMainActivity
import com.velvavik.util.Constantes
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The debug console's buttons against the stub server, each read from what it prints in the console. */
@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    private lateinit var server: StubServer
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        UptodownSdk.serverUrl = server.url()
    }

    @After
    fun tearDown() {
        UptodownSdk.serverUrl = ""
        Constantes.setUrlDebug("")
        server.stop()
    }

    /** Clicks the button and returns the console's text once it holds [until] (or after 10 s). */
    private fun click(console: Console, button: Int, until: String): String {
        console.findViewById<TextView>(button).performClick()
        val text = console.findViewById<TextView>(R.id.tv_console)
        // Up to 200 rounds of 50 ms, about ten seconds. It breaks rather than fails on timeout;
        // each caller's assertion passes the whole console text as its message.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (text.text.contains(until)) break
            Thread.sleep(50)
        }
        return text.text.toString()
    }

    private fun console() = Robolectric.buildActivity(Console::class.java).setup().get()

    @Test
    fun launchTvStartsTheTvHome() {
        val console = console()
        val text = click(console, R.id.bt_console_launch_tv, "Launch TV")
        assertTrue(text, text.contains("Launch TV: TvMainActivity"))
        assertEquals(TvMainActivity::class.java.name, shadowOf(console).nextStartedActivity.component!!.className)
    }

    @Test
    fun initSdkPrintsTheServersAnswer() {
        // The console prints this ANDROID_ID as the device id.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val text = click(console(), R.id.bt_console_init_sdk, "SDK initialized")
        assertTrue(text, text.contains("SDK initialized, device device-1"))
    }

    @Test
    fun uploadSendsTheDownloadedApkAndPrintsTheAnswer() {
        // 20000 bytes counting 0 to 250 over and over, recorded as a download so the upload button
        // finds the file by name in the downloads folder.
        val file = File(StaticResources.getPathDownloads(context) + "skypuzzle.apk")
        file.writeBytes(ByteArray(20000) { (it % 251).toByte() })
        val download = Download()
        download.packagename = "org.example.skypuzzle"
        download.name = file.name
        val db = DBManager.getInstance(context)
        db.abrir()
        db.insertDownload(download)
        db.cerrar()
        val text = click(console(), R.id.bt_console_upload_apk, "Upload ")
        assertTrue(text, text.contains("Archivo a subir: " + file.absolutePath))
        assertTrue(text, text.contains("********RESPUESTA********\n{\"success\":1}"))
        assertTrue(text, text.contains("********FIN SEND APK********\nUpload done"))
    }

    @Test
    fun trackingSendsTheInstalledAppsAndPrintsTheUpdates() {
        // Only the package name and version code 11 are set; the server's answer lists version 17
        // for this package.
        val info = PackageInfo()
        info.packageName = "org.example.skypuzzle"
        info.longVersionCode = 11
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = info.packageName
        shadowOf(context.packageManager).installPackage(info)
        val text = click(console(), R.id.bt_console_tracking, "FIN SEND MULTIPART")
        assertTrue(text, text.contains("/eapi/androidtracker/track"))
        val answer = text.substringAfter("********RESPUESTA********")
        assertTrue(text, answer.contains("\"packagename\": \"org.example.skypuzzle\""))
        assertTrue(text, answer.contains("\"versioncode\": \"17\""))
    }

    @Test
    fun notImplementedButtonsSayTheyDoNothing() {
        val console = console()
        // The first click's text is not checked. The console keeps earlier output, so the second
        // result holds both lines.
        click(console, R.id.bt_console_not_implemented, "Not implemented")
        val text = click(console, R.id.bt_console_handle_not_implemented, "Handle not implemented")
        assertTrue(text, text.contains("Not implemented: this button does nothing"))
        assertTrue(text, text.contains("Handle not implemented: this button does nothing"))
    }
}
