/*
 * Drives the install flow under Robolectric: a plain APK handed to the system installer, an XAPK
 * shared by another app that is unzipped and committed as one split session, the confirmation hop
 * for a pending user action, and the error paths for unreadable or APK-less archives. Activities
 * are built by hand from the intents the previous screen started, so each hop is checked before
 * the next screen exists. Unzipping and committing finish off the test thread, which is why
 * waitFor polls while idling the main looper, and status delivers install results to
 * SplitApksEventsService.
 */
package com.velvavik.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.Rollback
import com.velvavik.core.activities.ConfirmationIntentWrapperActivity
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.core.service.SplitApksEventsService
import com.velvavik.core.utils.Const
import com.velvavik.models.Update
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class InstallerActivityTest {
    /**
     * Getters, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val installer get() = app.packageManager.packageInstaller

    /**
     * Polls check every 20 ms and idles the main looper between tries so callbacks posted from
     * background work can run. The deadline assert comes before the sleep, so a check that never
     * passes fails within one poll of the 30 second limit.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun message(a: Activity) = a.findViewById<TextView>(R.id.tv_msg_installer).text.toString()

    /**
     * Writes a zip into external storage where each entry's content is its own name, so
     * xapk("a.xapk", "base.apk") holds one entry whose bytes spell base.apk.
     */
    private fun xapk(name: String, vararg entries: String): File {
        val f = File(Environment.getExternalStorageDirectory(), name)
        ZipOutputStream(FileOutputStream(f)).use { z ->
            entries.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()); z.closeEntry() }
        }
        return f
    }

    /**
     * Starts SplitApksEventsService with an EXTRA_STATUS intent plus whatever extras the caller
     * adds, then idles the looper so the service's update to the screen lands before the caller
     * asserts.
     */
    private fun status(status: Int, extras: Intent.() -> Unit) {
        val intent = Intent(app, SplitApksEventsService::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras)
        Robolectric.buildService(SplitApksEventsService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun apkFromDownloadsGoesToTheSystemInstallerAndIsDeletedOnSuccess() {
        val host = Robolectric.buildActivity(Rollback::class.java).setup().get()
        // The APK sits in the downloads folder and has a matching update row, so the success path
        // can be checked for removing both.
        val apk = File(StaticResources.getPathDownloads(host) + "org.example.tool_7.apk")
        apk.parentFile!!.mkdirs()
        apk.writeBytes(byteArrayOf(1, 2, 3))
        val db = DBManager.getInstance(host)
        db.abrir()
        db.updateAppUpdate(Update().apply { packagename = "org.example.tool"; nameApkFile = apk.name })
        db.cerrar()
        // Tells the host which package's update row to drop once the install result comes back.
        host.packageNameToDeleteFromDataBase = "org.example.tool"

        UptodownCore(host).launchInstallation(apk)
        // launchInstallation opens InstallerActivity for result; this request code is what routes
        // the answer back to the host's cleanup.
        val toInstaller = shadowOf(host).nextStartedActivityForResult
        assertEquals(Const.REQUEST_CODE_INSTALL_APK, toInstaller.requestCode)
        val screen = Robolectric.buildActivity(InstallerActivity::class.java, toInstaller.intent).setup().get()
        val toSystem = shadowOf(screen).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, toSystem.intent.action)
        // The file reaches the system installer as a content URI, not as a file path.
        assertEquals("content", toSystem.intent.data!!.scheme)
        assertTrue(toSystem.intent.data!!.path!!.endsWith(apk.name))

        // The system installer's OK makes InstallerActivity finish with RESULT_OK, and the host
        // then receives that code under the same request.
        shadowOf(screen).receiveResult(toSystem.intent, Activity.RESULT_OK, null)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        shadowOf(host).receiveResult(toInstaller.intent, shadowOf(screen).resultCode, null)
        // Only after the host sees RESULT_OK are the APK file and its update row gone.
        assertFalse(apk.exists())
        db.abrir()
        assertNull(db.getUpdate("org.example.tool"))
        db.cerrar()
    }

    @Test
    fun xapkOpenedFromAFileManagerIsUnzippedAndTheChosenSplitsInstalledInOneSession() {
        // Five entries, of which only the three .apk files are expected in the split list;
        // manifest.json and icon.png are not offered.
        val zip = xapk("game-src.xapk", "base.apk", "config.en.apk", "config.xxhdpi.apk", "manifest.json", "icon.png")
        val uri = Uri.parse("content://org.example.files/docs/game.xapk")
        // The archive is only reachable through a content URI, so the app has to copy it out
        // through the content resolver rather than open a path.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(zip.readBytes()))
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream")
        val handlers = app.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name }
        // The manifest must route an ACTION_VIEW of octet-stream to MainActivityScrollable, or
        // another app could not open the archive with it.
        assertTrue(handlers.toString(), MainActivityScrollable::class.java.name in handlers)
        val main = Robolectric.buildActivity(MainActivityScrollable::class.java, view).setup().get()
        val toInstaller = shadowOf(main).nextStartedActivity
        assertEquals(InstallerActivity::class.java.name, toInstaller.component!!.className)
        val screen = Robolectric.buildActivity(InstallerActivity::class.java, toInstaller).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_splits_installer)
        // The split list is filled only after the copy and unzip finish in the background, so the
        // adapter appears later.
        waitFor("the splits") { list.adapter != null }
        // RecyclerView creates no child views until it is measured and laid out, and getChildAt
        // below needs them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(3, list.adapter!!.itemCount)
        // The copy is named after the URI's last path segment, game.xapk, not after the source
        // file game-src.xapk.
        assertTrue(File(Environment.getExternalStorageDirectory(), "Velvavik/tmp/game.xapk").exists())

        list.getChildAt(2).performClick() // untick config.xxhdpi.apk
        screen.findViewById<View>(R.id.btn_install_installer).performClick()
        // Progress 100 marks that the chosen splits were written and the session committed.
        waitFor("the commit") { screen.findViewById<ProgressBar>(R.id.pb_installer).progress == 100 }
        // The detail line lists the splits that went into the session, joined by comma and space,
        // so the unticked xxhdpi split is absent.
        assertEquals("base.apk, config.en.apk", screen.findViewById<TextView>(R.id.tv_detail_installer).text.toString())
        // single() also asserts that all chosen splits went into exactly one session.
        val session = installer.allSessions.single()
        shadowOf(installer).setSessionSucceeds(session.sessionId)
        // The committed session's result goes to SplitApksEventsService, which is where the status
        // intents below arrive.
        assertEquals(SplitApksEventsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        status(PackageInstaller.STATUS_SUCCESS) { putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "org.example.game") }
        // The service updates the still-open installer screen: success names the package, failure
        // shows the status constant's name followed by the installer's message.
        assertEquals("Installed: org.example.game", message(screen))
        status(PackageInstaller.STATUS_FAILURE_INVALID) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no certificates") }
        assertEquals("STATUS_FAILURE_INVALID: no certificates", message(screen))
    }

    @Test
    fun pendingUserActionOpensTheConfirmationScreen() {
        // The service does not start the confirmation intent itself but starts
        // ConfirmationIntentWrapperActivity, which starts the intent and finishes at once.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val wrapper = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmationIntentWrapperActivity::class.java.name, wrapper.component!!.className)
        val screen = Robolectric.buildActivity(ConfirmationIntentWrapperActivity::class.java, wrapper).setup().get()
        assertEquals(confirm.action, shadowOf(screen).nextStartedActivity.action)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun corruptXapkOrOneWithoutApksShowsTheErrorAndInstallsNothing() {
        // Sixty-four identical bytes are not a zip, so unzipping fails; this screen gets a
        // realPath extra instead of a content URI.
        val broken = File(Environment.getExternalStorageDirectory(), "broken.xapk").apply { writeBytes(ByteArray(64) { 7 }) }
        val first = Robolectric.buildActivity(InstallerActivity::class.java,
            Intent().putExtra("realPath", broken.absolutePath)).setup().get()
        waitFor("the unzip error") { message(first) == "The file could not be unzipped" }

        // A valid zip with no .apk entry unzips but leaves nothing to install.
        val noApk = xapk("noapk.xapk", "manifest.json", "icon.png")
        val second = Robolectric.buildActivity(InstallerActivity::class.java, Intent().putExtra("realPath", noApk.absolutePath)).setup().get()
        waitFor("the no-file message") { message(second) == "No file to install" }
        // No session exists after either case, and the first screen started no activity.
        assertTrue(installer.allSessions.isEmpty())
        assertNull(shadowOf(first).nextStartedActivity)
    }
}
