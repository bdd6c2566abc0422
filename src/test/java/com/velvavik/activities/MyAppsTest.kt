/*
 * Drives the MyApps activity under Robolectric. Each test fakes installed packages through the
 * shadow package manager, seeds update records through DBManager and starts the activity against a
 * StubServer. It then checks the RecyclerView rows, the actions dialog, started intents, database
 * rows and files on disk. Results are not all in place right after start, so waitFor polls a
 * condition and idles the main looper on every pass, re-laying out the list when given the
 * activity. setUp and tearDown set and reset static state: the debug url, the activity stack, the
 * tracking receiver and TestWorkManager, so one test does not leak into the next.
 */
package com.velvavik.activities

import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.velvavik.R
import com.velvavik.TestWorkManager
import com.velvavik.activities.debug.InfoApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.utils.Const
import com.velvavik.models.App
import com.velvavik.models.Update
import com.velvavik.receivers.TrackingResultReceiver
import com.velvavik.stub.StubServer
import com.velvavik.util.Constantes
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** My apps, from its own list, against the server stand-in and packages installed in the package manager. */
@RunWith(RobolectricTestRunner::class)
class MyAppsTest {
    private lateinit var server: StubServer
    /**
     * The Robolectric application; the helpers write into its package manager, preferences and
     * cache dir.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A fresh server for every test, answering from stubs/server/data.json; it is stopped in
        // tearDown.
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        // The activity stack is static and outlives a test, so it is emptied before each activity
        // starts.
        StaticResources.activity_stack.clear()
        SettingsPreferences.setTrackingAllowed(context, true)
        // Set up before any test enqueues work or starts the activity; it is closed first in
        // tearDown.
        TestWorkManager.init(context)
    }

    @After
    fun tearDown() {
        TestWorkManager.close()
        // theUpdateCheckShowsItsStateAndReloadsTheList installs a static receiver that can block
        // on a latch; clearing it keeps that wrapper out of later tests.
        StaticResources.trackingReceiver = null
        Constantes.setUrlDebug("")
        server.stop()
    }

    /**
     * Writes `apk` to cacheDir/<pkg>.apk and registers a PackageInfo whose sourceDir points at
     * that file, so the file's byte count is the app's size. The default is 100 bytes; the
     * size-sort test relies on 5000, 3000 and 1000, and the backup test on 4321. versionName is
     * "v" plus the code, e.g. 13 gives "v13". Setting `system` replaces the flags with FLAG_SYSTEM
     * alone.
     */
    private fun install(pkg: String, label: String, versionCode: Long, apk: ByteArray = ByteArray(100), system: Boolean = false) {
        val file = File(context.cacheDir, "$pkg.apk")
        file.writeBytes(apk)
        val info = PackageInfo()
        info.packageName = pkg
        info.versionName = "v$versionCode"
        info.setLongVersionCode(versionCode)
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = pkg
        info.applicationInfo!!.nonLocalizedLabel = label
        info.applicationInfo!!.enabled = true
        info.applicationInfo!!.sourceDir = file.path
        if (system) info.applicationInfo!!.flags = ApplicationInfo.FLAG_SYSTEM
        shadowOf(context.packageManager).installPackage(info)
    }

    /**
     * Stores an Update that carries only the package and a version code, opening and closing the
     * database around the single write. With the app installed at 11 and 17 stored, the tests
     * expect that row to show rl_download_update_app.
     */
    private fun storeUpdate(pkg: String, versionCode: String) {
        val update = Update()
        update.packagename = pkg
        update.versionCode = versionCode
        val db = DBManager.getInstance(context)
        db.abrir()
        db.updateAppUpdate(update)
        db.cerrar()
    }

    /**
     * Gives up after 10 s. Each pass sleeps 20 ms, runs the tasks posted to the main looper and,
     * when an activity is given, measures and lays out its list so child views exist to inspect.
     * When cond is already true it returns at once without idling. The final assertTrue checks
     * cond once more, so a timeout fails the test instead of returning quietly.
     */
    private fun waitFor(activity: MyApps? = null, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            activity?.findViewById<RecyclerView>(R.id.recyclerview_my_apps)?.let { layout(it) }
        }
        assertTrue(cond())
    }

    /**
     * A RecyclerView in Robolectric has no children until it is measured and laid out. The 3000 px
     * height leaves room for every row of these short lists.
     */
    private fun layout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 3000)
    }

    private fun list(a: MyApps) = a.findViewById<RecyclerView>(R.id.recyclerview_my_apps)

    /** The rows, apps by name (this app itself left out), sections by their marker. */
    private fun rows(a: MyApps) = (list(a).adapter as com.velvavik.adapters.MyAppsAdapter).data
        .filter { it !is App || it.packagename != context.packageName }.map { if (it is App) it.name else it }

    /**
     * Searches only the laid-out children, not the adapter, matching on tv_nombre_app. `first`
     * throws when nothing matches, so callers must lay out first or check with hasRow.
     */
    private fun row(a: MyApps, name: String): View {
        val l = list(a)
        return (0 until l.childCount).map { l.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_nombre_app)?.text?.toString() == name }
    }

    /**
     * The non-throwing form of row, for waitFor conditions that run while the list may be
     * rebuilding.
     */
    private fun hasRow(a: MyApps, name: String) = (0 until list(a).childCount).any { list(a).getChildAt(it).findViewById<TextView>(R.id.tv_nombre_app)?.text?.toString() == name }

    /**
     * setup() takes the activity through create, start, resume and visible, so its list starts
     * loading at once.
     */
    private fun start(): MyApps = Robolectric.buildActivity(MyApps::class.java).setup().get()

    /**
     * Tapping the row opens the actions dialog, and the item with the given id is then clicked in
     * the most recent AlertDialog.
     */
    private fun action(a: MyApps, app: String, id: Int) {
        row(a, app).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(id).performClick()
    }

    /**
     * nextStartedActivity removes the intent it returns, so `?:` keeps the first one found instead
     * of polling on and dropping it.
     */
    private fun nextStarted(a: MyApps): Intent {
        var intent: Intent? = null
        waitFor { intent = intent ?: shadowOf(a).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun listsUserAndSystemAppsWithTheOutdatedMarkedAndSortsThem() {
        // Written with commit() before the activity starts, so the system section is already on
        // when the list loads.
        context.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("show_system_apps", true).commit()
        install("org.example.chatrelay", "alpha Chat", 13, ByteArray(1000))
        install("org.example.photoframelab", "Mid Photo", 99, ByteArray(5000))
        install("org.example.skypuzzle", "Zeta Puzzle", 11, ByteArray(3000))
        install("org.example.settings", "Beta System", 1, system = true)
        // Only Zeta Puzzle gets an update record, and its installed code 11 is below 17.
        storeUpdate("org.example.skypuzzle", "17")
        val a = start()
        // Six rows: the protect marker, three user apps, the system-apps title and Beta System;
        // the test app itself is filtered out by rows().
        waitFor(a) { list(a).adapter != null && rows(a).size == 6 }
        // The outdated Zeta comes first, then alpha before Mid, which a case-sensitive comparison
        // would reverse because 'M' sorts before 'a'.
        assertEquals(listOf("uptodown_protect", "Zeta Puzzle", "alpha Chat", "Mid Photo", "title_system_apps", "Beta System"), rows(a))
        assertTrue(row(a, "Zeta Puzzle").findViewById<View>(R.id.rl_download_update_app) != null)
        assertTrue(row(a, "alpha Chat").findViewById<View>(R.id.rl_download_update_app) == null)
        val menu = a.findViewById<Toolbar>(R.id.toolbar_my_apps).menu
        menu.performIdentifierAction(R.id.action_sort_name_my_apps, 0)
        // subList(1, 4) drops the marker at 0 and the system section at 4 and 5, so only the user
        // apps are compared.
        assertEquals(listOf("alpha Chat", "Mid Photo", "Zeta Puzzle"), rows(a).subList(1, 4))
        menu.performIdentifierAction(R.id.action_sort_size_my_apps, 0)
        // Largest file first: 5000, 3000, then 1000 bytes.
        assertEquals(listOf("Mid Photo", "Zeta Puzzle", "alpha Chat"), rows(a).subList(1, 4))
        menu.performIdentifierAction(R.id.action_sort_status_my_apps, 0)
        // Sorting by status puts the one outdated app first, the same order as the initial load.
        assertEquals(listOf("Zeta Puzzle", "alpha Chat", "Mid Photo"), rows(a).subList(1, 4))
    }

    @Test
    fun theActionsDialogActsOnTheApp() {
        // 4321 bytes, so the backup wait below can tell when the whole file has been copied.
        install("org.example.skypuzzle", "Sky Puzzle", 11, ByteArray(4321))
        storeUpdate("org.example.skypuzzle", "17")
        val a = start()
        waitFor(a) { list(a).adapter != null && rows(a) == listOf("uptodown_protect", "Sky Puzzle") }
        val db = DBManager.getInstance(context)

        // The details action is expected to open AppDetailActivity with idPrograma 723451, the
        // same number that ends the shared text below.
        action(a, "Sky Puzzle", R.id.tv_details_my_apps)
        val detail = nextStarted(a)
        assertEquals(AppDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(723451, detail.getIntExtra("idPrograma", 0))

        val main = ComponentName("org.example.skypuzzle", "org.example.skypuzzle.Main")
        // Gives the package a MAIN/LAUNCHER activity; the open action is expected to start exactly
        // this component.
        shadowOf(context.packageManager).addActivityIfNotPresent(main)
        shadowOf(context.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        action(a, "Sky Puzzle", R.id.tv_open_my_apps)
        assertEquals(main, nextStarted(a).component)

        action(a, "Sky Puzzle", R.id.tv_uninstall_my_apps)
        // The uninstall goes through PackageInstaller, whose shadow records a status receiver for
        // each uninstalled package.
        assertTrue(shadowOf(a.packageManager.packageInstaller).getLastUninstalledStatusReceiver("org.example.skypuzzle") != null)

        action(a, "Sky Puzzle", R.id.tv_share_my_apps)
        // The started intent wraps the real share intent in EXTRA_INTENT, so that inner one is
        // read.
        val share = nextStarted(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/app/723451"))

        val app = (list(a).adapter as com.velvavik.adapters.MyAppsAdapter).data.first { it is App && it.name == "Sky Puzzle" } as App
        // The info listener is built by hand and clicked with a null view. The next started intent
        // is read without waiting, so this start must happen during onClick.
        MyAppsInfoClickListener(app, a).onClick(null)
        assertEquals("org.example.skypuzzle", shadowOf(a).nextStartedActivity.also { assertEquals(InfoApp::class.java.name, it.component!!.className) }.getStringExtra("AppIndex"))

        action(a, "Sky Puzzle", R.id.tv_update_my_apps)
        // Each poll opens and closes the database around the read, until the downloads table has a
        // row for the package.
        waitFor { db.abrir(); val queued = db.downloads.any { it.packagename == "org.example.skypuzzle" }; db.cerrar(); queued }
        db.abrir()
        // The file name comes from the Update record, which the update action is expected to have
        // filled in.
        val apk = File(StaticResources.getPathDownloads(context) + db.getUpdate("org.example.skypuzzle").nameApkFile)
        db.cerrar()
        assertTrue(apk.exists())

        action(a, "Sky Puzzle", R.id.tv_backup_my_apps)
        // Named <package>_<installed version code>.apk; this app is installed at 11.
        val backup = File(StaticResources.getPathBackup(context) + "org.example.skypuzzle_11.apk")
        // Waiting for the full 4321 bytes rather than for the file to exist, so a half-copied file
        // does not pass.
        waitFor { backup.length() == 4321L }

        action(a, "Sky Puzzle", R.id.tv_exclude_my_apps)
        // hasRow comes first so that row() does not throw while the list reloads after the
        // exclude.
        waitFor(a) { hasRow(a, "Sky Puzzle") && row(a, "Sky Puzzle").findViewById<View>(R.id.iv_excluded).visibility == View.VISIBLE }
        db.abrir()
        // Excluding sets the flag, drops the update record and its queued download, and deletes
        // the downloaded apk.
        assertEquals(1, db.getApp("org.example.skypuzzle").exclude)
        assertEquals(null, db.getUpdate("org.example.skypuzzle"))
        assertEquals(0, db.downloads.size)
        db.cerrar()
        assertFalse(apk.exists())
    }

    @Test
    fun excludeWhileAnotherDownloadRunsLeavesNoWaitingRow() {
        install("org.example.skypuzzle", "Sky Puzzle", 11)
        storeUpdate("org.example.skypuzzle", "17")
        // Puts a tagged DownloadApkWorker in the queue with a one-hour delay, so download work is
        // pending but does not run while the test does.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(DownloadApkWorker::class.java).addTag(DownloadApkWorker.TAG).setInitialDelay(1, TimeUnit.HOURS).build())
        val a = start()
        waitFor(a) { list(a).adapter != null && hasRow(a, "Sky Puzzle") }
        val db = DBManager.getInstance(context)
        action(a, "Sky Puzzle", R.id.tv_update_my_apps)
        // With that work pending, the update is expected to be stored as a queued download rather
        // than a finished one.
        waitFor { db.abrir(); val queued = db.getQueuedDownload("org.example.skypuzzle") != null; db.cerrar(); queued }
        action(a, "Sky Puzzle", R.id.tv_exclude_my_apps)
        waitFor(a) { row(a, "Sky Puzzle").findViewById<View>(R.id.iv_excluded).visibility == View.VISIBLE }
        db.abrir()
        // The exclude must remove the queued row too, leaving no download record behind.
        assertEquals(0, db.downloads.size)
        db.cerrar()
    }

    @Test
    fun theProtectCheckShowsTheAppsTheServerFlags() {
        // Sky Puzzle installed from the very file the server knows as flagged; Chat Relay clean.
        install("org.example.skypuzzle", "Sky Puzzle", 17, URL(server.url() + "/dl/4177593.apk").readBytes())
        install("org.example.chatrelay", "Chat Relay", 13, URL(server.url() + "/dl/4179255.apk").readBytes())
        val a = start()
        // Child 0 is the protect header. Its text names exactly one flagged app, because only Sky
        // Puzzle was installed from the flagged file.
        waitFor(a) { list(a).childCount > 0 && list(a).getChildAt(0).findViewById<TextView>(R.id.tv_status_protect).text.toString() == "1 apps flagged, tap to see them" }
        list(a).getChildAt(0).performClick()
        // Tapping the header opens a dialog; its RecyclerView is found by walking the decor view.
        val flagged = findRecycler(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!
        // The dialog's list has no children until it is laid out, and getChildAt(0) below needs
        // one.
        layout(flagged)
        assertEquals(1, flagged.adapter!!.itemCount)
        assertEquals("Sky Puzzle", flagged.getChildAt(0).findViewById<TextView>(R.id.tv_name_positive).text.toString())
    }

    /**
     * Depth-first: returns the view itself when it is a RecyclerView, else the first match among
     * its children in order, and null for any other leaf.
     */
    private fun findRecycler(v: View): RecyclerView? = v as? RecyclerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRecycler(g.getChildAt(it)) } }

    @Test
    fun theUpdateCheckShowsItsStateAndReloadsTheList() {
        // No update record is stored, so the row starts without the update button.
        install("org.example.skypuzzle", "Sky Puzzle", 11)
        // The app's receiver, holding the check at its start (600) until the screen was seen.
        val receiver = TrackingResultReceiver(null)
        // Counted down only once the "Checking" state has been seen on screen.
        val seen = CountDownLatch(1)
        // With a null Handler, send runs onReceiveResult on the sending thread. Each result goes
        // to the app's receiver first, and for code 600 that thread then waits up to 10 s on the
        // latch.
        StaticResources.trackingReceiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                receiver.send(resultCode, resultData)
                if (resultCode == 600) seen.await(10, TimeUnit.SECONDS)
            }
        }
        val a = start()
        waitFor(a) { hasRow(a, "Sky Puzzle") }
        assertTrue(row(a, "Sky Puzzle").findViewById<View>(R.id.rl_download_update_app) == null)
        val checking = a.findViewById<TextView>(R.id.tv_checking_my_apps)
        // The check is started from the toolbar menu item, as a user would start it.
        a.findViewById<Toolbar>(R.id.toolbar_my_apps).menu.performIdentifierAction(R.id.action_check_updates_my_apps, 0)
        // The receiver is still held at 600 here, so the checking banner can be seen before the
        // check moves on.
        waitFor { checking.visibility == View.VISIBLE && checking.text.toString() == "Checking for updates…" }
        seen.countDown()
        // After release the banner must hide and the row must gain the update button, so the check
        // is expected to have stored an update for the package.
        waitFor(a) {
            checking.visibility == View.GONE && hasRow(a, "Sky Puzzle") &&
                row(a, "Sky Puzzle").findViewById<View>(R.id.rl_download_update_app) != null
        }
    }

    @Test
    fun theListFollowsPackagesAddedAndRemoved() {
        install("org.example.skypuzzle", "Sky Puzzle", 11)
        val a = start()
        waitFor(a) { list(a).adapter != null && rows(a) == listOf("uptodown_protect", "Sky Puzzle") }
        install("org.example.chatrelay", "Chat Relay", 13)
        // Registering the package alone changes nothing on screen; the test sends the
        // ACTION_PACKAGE_ADDED broadcast with a package: URI itself.
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.chatrelay")))
        // Chat Relay sorts before Sky Puzzle by name, since neither app is outdated.
        waitFor(a) { rows(a) == listOf("uptodown_protect", "Chat Relay", "Sky Puzzle") }
        shadowOf(context.packageManager).deletePackage("org.example.skypuzzle")
        // Removal works the same way: the package is deleted from the shadow, then
        // ACTION_PACKAGE_REMOVED is sent.
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.skypuzzle")))
        waitFor(a) { rows(a) == listOf("uptodown_protect", "Chat Relay") }
    }
}
