/*
 * Exercises the Updates screen under Robolectric, with three apps installed in the shadow package
 * manager at version codes 11 to 13 and a StubServer that reports newer versions for them. setUp
 * points the app at the server, starts TestWorkManager, clears the static activity stack, sets a
 * tracking receiver and allows tracking. tearDown destroys the screen and resets the static state
 * that would otherwise carry into later tests. Each test opens the screen through open, which
 * polls until the update check has listed the expected rows. It then finds rows by app name in a
 * RecyclerView laid out by hand, drives downloads, cancels, dialogs and broadcasts, and checks
 * both the views and the DBManager records.
 */
package com.velvavik.activities

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.velvavik.R
import com.velvavik.TestWorkManager
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.models.Download
import com.velvavik.models.Update
import com.velvavik.receivers.TrackingResultReceiver
import com.velvavik.stub.StubServer
import com.velvavik.util.Constantes
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker
import com.velvavik.workers.GenerateQueueWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The Updates screen against the server stand-in, with installed apps older than its versions. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private lateinit var server: StubServer
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One shared helper; every read below wraps its query in abrir and cerrar.
     */
    private val db = DBManager.getInstance(context)
    /**
     * Holds the screen open built last, so tearDown can pause, stop and destroy it.
     */
    private var controller: ActivityController<Updates>? = null

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        TestWorkManager.init(context)
        StaticResources.activity_stack.clear()
        // The update check that open waits for reports through this receiver; tearDown sets it
        // back to null.
        StaticResources.trackingReceiver = TrackingResultReceiver(null)
        SettingsPreferences.setTrackingAllowed(context, true)
        install("org.example.skypuzzle", 11, "Sky Puzzle")
        install("org.example.photoframelab", 12, "Photo Frame Lab")
        // Installed ten days ago and updated now, Chat Relay counts as recently updated and
        // appears in rv_recent_updates, not in the update list.
        install("org.example.chatrelay", 13, "Chat Relay", updatedNow = true)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        StaticResources.trackingReceiver = null
        UptodownApp.setDownloadAll(false)
        TestWorkManager.close()
        Constantes.setUrlDebug("")
        server.stop()
    }

    /**
     * versionName mirrors the code, so 11 becomes "11". apk becomes sourceDir, giving the backup
     * test a file to copy. Without updatedNow both install times keep the PackageInfo default of
     * 0.
     */
    private fun install(pkg: String, versionCode: Long, label: String, updatedNow: Boolean = false, apk: File? = null) {
        val info = PackageInfo()
        info.packageName = pkg
        info.longVersionCode = versionCode
        info.versionName = "$versionCode"
        info.applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; sourceDir = apk?.path }
        if (updatedNow) {
            // 10 × 86400000 ms is ten days before now.
            info.firstInstallTime = System.currentTimeMillis() - 10 * 86400000L
            info.lastUpdateTime = System.currentTimeMillis()
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    /** Opens the screen and waits for the update check (startTracking) to list its answer. */
    private fun open(rows: Int): Updates {
        controller = Robolectric.buildActivity(Updates::class.java).setup()
        val activity = controller!!.get()
        // Both conditions are polled, since the row count and the checking label are separate
        // signals that the check has ended.
        settle { names(activity).size == rows && activity.findViewById<View>(R.id.tv_checking_updates).visibility == View.GONE }
        return activity
    }

    private fun settle(until: () -> Boolean) {
        // Polls for up to ten seconds, idling the main looper and sleeping 50 ms each round. On
        // timeout it returns without failing, and the next assertion reports the problem.
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
    }

    private fun list(activity: Updates, id: Int = R.id.rv_updates): RecyclerView {
        val rv = activity.findViewById<RecyclerView>(id)
        // Exact 1080×1920 specs followed by a layout make the RecyclerView bind its children,
        // since no frame is drawn here; only rows that fit this height become children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv
    }

    private fun names(activity: Updates, id: Int = R.id.rv_updates): List<String> {
        val rv = list(activity, id)
        // mapNotNull drops children without tv_nombre_app, such as the header row that header()
        // reads at position 0.
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.tv_nombre_app)?.text?.toString() }
    }

    private fun row(activity: Updates, name: String): View {
        val rv = list(activity)
        // first throws when no bound row shows that name, which fails the test at this point.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_nombre_app)?.text == name }
    }

    private fun button(activity: Updates, name: String) = row(activity, name).findViewById<TextView>(R.id.tv_download_update_app)

    private fun press(activity: Updates, name: String) = row(activity, name).findViewById<View>(R.id.rl_download_update_app).performClick()

    private fun header(activity: Updates, id: Int) = list(activity).getChildAt(0).findViewById<TextView>(id)

    private fun update(pkg: String): Update? {
        db.abrir()
        val u = db.getUpdate(pkg)
        db.cerrar()
        return u
    }

    private fun downloadOf(pkg: String): Download? {
        db.abrir()
        // The download is looked up through the update's APK file name, so it is null when the
        // update has none or the record has been deleted.
        val d = db.getDownload(update(pkg)?.nameApkFile)
        db.cerrar()
        return d
    }

    /**
     * Drains every intent the application has started since the last call and counts only those
     * for InstallerActivity. Calling it once beforehand empties the queue, so the next count
     * covers just the action under test.
     */
    private fun startedInstalls(): Int {
        var n = 0
        while (true) {
            val intent = shadowOf(context).nextStartedActivity ?: return n
            if (intent.component?.className == InstallerActivity::class.java.name) n++
        }
    }

    private fun option(id: Int) {
        // Clicks an entry in the most recent dialog, the menu a row click opens.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    @Test
    fun listsTheAppsWithANewerVersionAndTheRecentlyUpdatedApart() {
        val activity = open(2)
        // Only the two apps with a newer version are listed; Chat Relay's fresh update time keeps
        // it in the separate recent list.
        assertEquals(listOf("Photo Frame Lab", "Sky Puzzle"), names(activity))
        assertEquals("2.2.1", row(activity, "Sky Puzzle").findViewById<TextView>(R.id.tv_update_version_app).text.toString())
        assertEquals("Download", button(activity, "Sky Puzzle").text.toString())
        assertEquals(listOf("Chat Relay"), names(activity, R.id.rv_recent_updates))
        assertEquals("Download all", header(activity, R.id.tv_download_all_updates).text.toString())
    }

    @Test
    fun downloadsOneUpdateWithItsHashCheckedThenInstallsIt() {
        val activity = open(2)
        // The press starts the download; the button goes from Download to Update once the file is
        // complete at 100 percent with its hash stored.
        press(activity, "Sky Puzzle")
        settle { button(activity, "Sky Puzzle").text == "Update" }
        assertEquals("Update", button(activity, "Sky Puzzle").text.toString())
        val download = downloadOf("org.example.skypuzzle")!!
        assertEquals(100, download.progress)
        assertNotNull(download.filehash)
        assertTrue(File(StaticResources.getPathDownloads(context) + download.name).exists())
        assertEquals("Download", button(activity, "Photo Frame Lab").text.toString())
        // Empties the queue first, so the second press is counted alone: pressing a downloaded row
        // starts one InstallerActivity.
        startedInstalls()
        press(activity, "Sky Puzzle")
        assertEquals(1, startedInstalls())
    }

    @Test
    fun cancelsARunningUpdateDownloadAndAllOfThem() {
        val activity = open(2)
        // A queued download of Sky Puzzle, half done, while the download worker waits its turn.
        val partial = File(StaticResources.getPathDownloads(context) + "skypuzzle.apk").apply { writeBytes(ByteArray(100)) }
        db.abrir()
        val download = Download().apply { name = partial.name; packagename = "org.example.skypuzzle"; fileId = "1"; versioncode = "17"; progress = 40 }
        db.insertDownload(download)
        db.updateAppUpdate(db.getUpdate("org.example.skypuzzle").apply { nameApkFile = partial.name; downloading = 1; progress = 40 })
        db.cerrar()
        val wm = WorkManager.getInstance(context)
        // The one-hour initial delay keeps the worker enqueued but never running, so the row shows
        // the queued download without anything fetching.
        wm.enqueue(OneTimeWorkRequest.Builder(DownloadApkWorker::class.java).addTag(DownloadApkWorker.TAG).addTag(UptodownApp.DOWNLOAD_UPDATES_WORKER_TAG).setInitialDelay(1, TimeUnit.HOURS).build())
        // refresh rereads the database, so the row shows Cancel at 40 percent.
        activity.refresh()
        assertEquals("Cancel", button(activity, "Sky Puzzle").text.toString())
        assertEquals(40, row(activity, "Sky Puzzle").findViewById<android.widget.ProgressBar>(R.id.progressbar_downloading_update).progress)
        // Cancelling deletes the partial file and the download record, and the row goes back to
        // Download.
        press(activity, "Sky Puzzle")
        assertFalse(partial.exists())
        assertNull(downloadOf("org.example.skypuzzle"))
        assertEquals("Download", button(activity, "Sky Puzzle").text.toString())

        // Cancel all, while the queue is being made.
        wm.enqueue(OneTimeWorkRequest.Builder(GenerateQueueWorker::class.java).addTag("GenerateQueueWorker").setInitialDelay(1, TimeUnit.HOURS).build())
        // With the download-all flag set, the header offers cancel all.
        UptodownApp.setDownloadAll(true)
        activity.refresh()
        header(activity, R.id.tv_cancel_all_updates).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UptodownApp.isWorkRunningOrEnqueued("GenerateQueueWorker"))
        assertFalse(UptodownApp.downloadAll())
    }

    @Test
    fun downloadsAllUpdatesOneAfterAnotherThenInstallsAll() {
        // The queue goes on past the first download on Wi-Fi; the workers run on their own threads as in
        // the app, with the updates downloaded automatically.
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(wifi)
        TestWorkManager.init(context, synchronous = false)
        SettingsPreferences.setDownloadUpdatesAutomatically(context, true)
        val activity = open(2)
        header(activity, R.id.tv_download_all_updates).performClick()
        // Between one download's end and the queue's rebuild no worker may be on record yet, so the rows are awaited too.
        settle { header(activity, R.id.tv_download_all_updates).text == "Install all" && !UptodownApp.isDownloadUpdatesWorkerRunning() && downloadOf("org.example.photoframelab")?.progress == 100 }
        assertEquals(100, downloadOf("org.example.skypuzzle")!!.progress)
        assertEquals(100, downloadOf("org.example.photoframelab")!!.progress)
        // Each file fetched once; the queue rebuilt at the end of another download starts no finished one again.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(GenerateQueueWorker::class.java).addTag("GenerateQueueWorker").build())
        settle { !UptodownApp.isDownloadUpdatesWorkerRunning() }
        // Two requests under /dl/ means one fetch per update.
        assertEquals(2, server.requests("/dl/"))
        assertEquals("Update", button(activity, "Photo Frame Lab").text.toString())
        startedInstalls()
        // With every file downloaded, the header reads Install all, and confirming its dialog
        // starts one installer per update, two in all.
        header(activity, R.id.tv_download_all_updates).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, startedInstalls())
    }

    @Test
    fun duringDownloadAllTheWaitingRowsOfferCancelThatTakesThemOutOfTheQueue() {
        TestWorkManager.init(context, synchronous = false)
        val activity = open(2)
        // Written on the worker's thread and polled by settle on the test thread.
        var running: String? = null
        val cancelled = CountDownLatch(1)
        // The first update's download waits, once started, for the cancel below.
        StaticResources.downloadApkReceiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // Only the first start blocks: once running is set, later events return at once,
                // so a single download is held.
                if (resultCode != DownloadApkWorker.RC_DOWNLOAD_START || running != null) return
                running = resultData!!.getParcelable<Download>("download")!!.packagename
                // Blocks the worker thread for up to ten seconds, keeping that download in
                // progress while the test cancels the other one.
                cancelled.await(10, TimeUnit.SECONDS)
            }
        }
        header(activity, R.id.tv_download_all_updates).performClick()
        // While the queue is being built, its updates count as queued: no row reads Cancelled.
        activity.updatesAdapter!!.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(names(activity).any { button(activity, it).text == "Cancelled" })
        settle { running != null }
        activity.updatesAdapter!!.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
        // Both rows read Cancel, the running download and the one waiting in the queue.
        assertEquals(listOf("Cancel", "Cancel"), names(activity).map { button(activity, it).text.toString() })
        // The app opened again meanwhile: its first screen cleans up the download rows; the waiting one (with its size) stays.
        controller!!.pause().stop().destroy()
        val again = open(2)
        // Waits until the AsyncTask pool has completed every task it was given, so the new
        // screen's startup cleanup is done before a row is pressed.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        settle { pool.completedTaskCount == pool.taskCount }
        // Picks whichever update the receiver is not holding.
        val waiting = if (running == "org.example.skypuzzle") "Photo Frame Lab" else "Sky Puzzle"
        press(again, waiting)
        settle { button(again, waiting).text == "Cancelled" }
        assertEquals("Cancelled", button(again, waiting).text.toString())
        // Releases the held download so it can end.
        cancelled.countDown()
        // The released download ends within this test: a worker left running would carry its static state into the next one.
        settle { !UptodownApp.isWorkRunningOrEnqueued(DownloadApkWorker.TAG) && !UptodownApp.isWorkRunningOrEnqueued("GenerateQueueWorker") }
    }

    @Test
    fun anIgnoredVersionAndAnExcludedAppStayGoneAfterTheNextCheck() {
        val activity = open(2)
        row(activity, "Sky Puzzle").performClick()
        // Ignoring stores ignoreVersion 1 for Sky Puzzle, and excluding removes Photo Frame Lab
        // from the list.
        option(R.id.tv_ignore_update)
        shadowOf(Looper.getMainLooper()).idle()
        row(activity, "Photo Frame Lab").performClick()
        option(R.id.tv_exclude_update)
        assertEquals(emptyList<String>(), names(activity))
        // Runs a fresh update check and joins it; neither row may come back from the server's
        // answer.
        UptodownApp.startTracking().join()
        settle { activity.findViewById<View>(R.id.tv_checking_updates).visibility == View.GONE }
        assertEquals(emptyList<String>(), names(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_no_data_updates).visibility)
        assertEquals(1, update("org.example.skypuzzle")!!.ignoreVersion)
    }

    @Test
    fun backsUpAnAppBehindTheLoadingOverlay() {
        // 5000 bytes whose values cycle through 0 to 255, installed as Sky Puzzle's sourceDir so
        // the copy has a known length.
        val apk = File(context.cacheDir, "base.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        install("org.example.skypuzzle", 11, "Sky Puzzle", apk = apk)
        val activity = open(2)
        val overlay = activity.findViewById<View>(R.id.rl_loading_updates)
        // Package name and version code form the file name: org.example.skypuzzle at 11 gives
        // org.example.skypuzzle_11.apk.
        val backup = File(StaticResources.getPathBackup(context) + "org.example.skypuzzle_11.apk")
        row(activity, "Sky Puzzle").performClick()
        // Pausing the main looper keeps posted tasks queued, so the loop below can run them one at
        // a time and catch the overlay while it is visible.
        shadowOf(Looper.getMainLooper()).pause()
        option(R.id.tv_backup_update)
        val deadline = System.currentTimeMillis() + 10000
        var shown = false
        // Loops until the overlay has been seen visible and then gone. The deadline assertion
        // fails the test after ten seconds.
        while (overlay.visibility != View.GONE || !shown) {
            assertTrue(System.currentTimeMillis() < deadline)
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
            shown = shown || overlay.visibility == View.VISIBLE
        }
        assertEquals(5000L, backup.length())
    }

    @Test
    fun anInstalledUpdateLeavesTheListAndItsApkIsDeleted() {
        val activity = open(2)
        // A downloaded APK tied to Sky Puzzle's update record, which should be deleted once the
        // newer version is installed.
        val apk = File(StaticResources.getPathDownloads(context) + "skypuzzle-17.apk").apply { writeBytes(ByteArray(10)) }
        db.abrir()
        db.updateAppUpdate(db.getUpdate("org.example.skypuzzle").apply { nameApkFile = apk.name })
        db.cerrar()
        // Installs version 17 over 11, then the PACKAGE_REPLACED broadcast with EXTRA_REPLACING
        // tells the app. The update record and its APK are removed, and only Photo Frame Lab
        // remains listed.
        install("org.example.skypuzzle", 17, "Sky Puzzle")
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.skypuzzle")).putExtra(Intent.EXTRA_REPLACING, true))
        settle { names(activity) == listOf("Photo Frame Lab") }
        assertEquals(listOf("Photo Frame Lab"), names(activity))
        assertNull(update("org.example.skypuzzle"))
        assertFalse(apk.exists())
    }
}
