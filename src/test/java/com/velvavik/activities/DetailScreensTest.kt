/*
 * Drives the app detail screen and the screens it opens against a StubServer shared by the class.
 * These are search, gallery, more info, virus reports, old versions, the DMCA page and the home
 * cards. setUp points the app at the server, starts the image loader's provider, marks the
 * tutorial and consent as done, installs a synchronous WorkManager and sets the device ABIs;
 * tearDown undoes the WorkManager and the URL. settle() interleaves real sleeps and looper idles
 * so background answers reach the views. next() checks the class of the last started activity and
 * builds it from that intent. layout() sizes a screen 1080×8000 so that long pages lay out their
 * children and can be searched.
 */
package com.velvavik.activities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.squareup.picasso.PicassoProvider
import com.velvavik.R
import com.velvavik.TestWorkManager
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.fragments.AppDetailsFragment
import com.velvavik.models.AppInfo
import com.velvavik.stub.StubServer
import com.velvavik.util.Constantes
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The app detail on its own screen and the screens it opens, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    companion object {
        private lateinit var server: StubServer

        @JvmStatic @BeforeClass fun startServer() { server = StubServer.start(0, "stubs/server/data.json") }

        @JvmStatic @AfterClass fun stopServer() { server.stop() }
    }

    @Before
    fun setUp() {
        Constantes.setUrlDebug(server.url())
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.velvavik.com.squareup.picasso")
        SettingsPreferences.setTutorialDone(app, true)
        SettingsPreferences.setGdprRequested(app, true)
        // With the default synchronous executors, work enqueued by the screens runs inline on the
        // calling thread.
        TestWorkManager.init(app)
        // a phone the served apps are built for
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
    }

    @After
    fun tearDown() {
        // Closes the WorkManager database and clears its delegate so the next test installs a
        // fresh one.
        TestWorkManager.close()
        Constantes.setUrlDebug("")
    }

    /**
     * The condition is checked after each of up to 40 rounds. The default never holds, so settle()
     * with no argument runs all 40 rounds.
     */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 40) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
        }
    }

    /** The first view under [root] with [id], once laid out like a screen. */
    private fun <T : View> find(root: View, id: Int, where: (T) -> Boolean = { true }): T? {
        @Suppress("UNCHECKED_CAST")
        if (root.id == id && where(root as T)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), id, where)?.let { return it }
        return null
    }

    private fun layout(a: Activity): View {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 8000)
        return root
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call reads the next
     * screen started.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun detailOf(a: Activity): AppDetailActivity {
        val d = a as AppDetailActivity
        // Waits until the name is shown and the download button is visible, giving up after
        // settle's 40 rounds.
        settle { text(d, R.id.tv_nombre_app_detail).isNotEmpty() && d.findViewById<View>(R.id.rl_download_button_root).visibility == View.VISIBLE }
        return d
    }

    /** Answers (with [button]) the tracking question that a user in the EEA who has not allowed tracking gets. */
    private fun answerTracking(button: Int) {
        // The latest dialog must be the AlertDialog that asks about tracking, and it must be
        // showing.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        settle()
    }

    /**
     * Taps Download and runs the download, telling whether its progress was shown on the way;
     * with [askStorage] the storage access is missing and the user allows it when asked.
     */
    private fun download(a: Activity, root: View, packagename: String, fileId: Int, askStorage: Boolean): Boolean {
        // the stand-in's file is not an APK; the package manager reads it as this app's
        val info = PackageInfo().apply { packageName = packagename; versionName = "1" }
        // The path is the downloads folder plus package, "_", file id and ".apk", for example
        // org.example.chatrelay_4179255.apk. That is the file whose archive info the package
        // manager returns.
        shadowOf(app.packageManager).setPackageArchiveInfo(StaticResources.getPathDownloads(app) + packagename + "_" + fileId + ".apk", info)
        // Granting storage up front means the tap starts the download without a permission
        // request.
        if (!askStorage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        root.findViewById<View>(R.id.rl_status_download).performClick()
        // The permission request the screen made is answered as granted, as a user would allow it.
        if (askStorage) {
            val asked = shadowOf(a).lastRequestedPermission
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        var progressShown = false
        val looper = shadowOf(Looper.getMainLooper())
        // Running one task at a time lets the downloading view's visibility be sampled between
        // tasks. Idling the whole looper could pass its show and hide in one go. When the looper
        // is idle, a 20 ms sleep and a 50 ms idle let background work post more.
        for (i in 0 until 400) {
            if (!looper.isIdle) looper.runOneTask() else { Thread.sleep(20); looper.idleFor(Duration.ofMillis(50)) }
            if (root.findViewById<View>(R.id.rl_status_downloading).visibility == View.VISIBLE) progressShown = true
        }
        return progressShown
    }

    /** The detail of [idPrograma] on its own screen, as a search result or the floating queue opens it. */
    private fun openDetail(idPrograma: Int): AppDetailActivity {
        // With tracking allowed, the detail loads without the question that answerTracking
        // handles.
        SettingsPreferences.setTrackingAllowed(app, true)
        val intent = Intent(app, AppDetailActivity::class.java).putExtra("idPrograma", idPrograma)
        return detailOf(Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().get())
    }

    /**
     * The detail screen puts AppDetailsFragment in android.R.id.content. The !! fails if that
     * fragment has no app yet.
     */
    private fun shownApp(d: AppDetailActivity) =
        (d.supportFragmentManager.findFragmentById(android.R.id.content) as AppDetailsFragment).appInfo!!

    @Test
    fun searchResultOpensDetailThatDownloadsAndShowsSimilars() {
        SettingsPreferences.setTrackingAllowed(app, true)
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(app, SearchActivity::class.java).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sky")).setup().get()
        val results = search.findViewById<RecyclerView>(R.id.rv_search_activity)
        settle { (results.adapter?.itemCount ?: 0) > 0 }
        layout(search)
        // Layout comes first so the results list has child rows to tap.
        results.getChildAt(0).performClick()
        val detail = detailOf(next(search, AppDetailActivity::class.java))
        assertEquals("Sky Puzzle", text(detail, R.id.tv_nombre_app_detail))
        val root = layout(detail)
        // The download asks for storage here and uses the file id of the app shown. Afterwards the
        // button reads Install.
        assertTrue("progress shown", download(detail, root, "org.example.skypuzzle", shownApp(detail).idFichero, true))
        assertEquals(app.getString(R.string.option_button_install), text(detail, R.id.tv_status_download))

        val similars = detail.findViewById<ViewGroup>(R.id.ll_similars)
        settle { similars.childCount > 0 }
        similars.getChildAt(0).performClick()
        // A similar app opens in the same activity, so the test waits until the name changes and
        // the new app's author has loaded.
        settle { text(detail, R.id.tv_nombre_app_detail) != "Sky Puzzle" && shownApp(detail).autor != null }
        assertTrue(shownApp(detail).idPrograma != 723451)
        // The first back returns to the previous app within the screen. The second closes the
        // screen.
        detail.onBackPressed()
        settle()
        assertEquals("Sky Puzzle", text(detail, R.id.tv_nombre_app_detail))
        detail.onBackPressed()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun screenshotOpensGalleryAtItThenSwipes() {
        val detail = openDetail(846570)
        val gallery = detail.findViewById<ViewGroup>(R.id.ll_gallery)
        settle { gallery.childCount == 3 }
        // Tapping the second of three screenshots opens the gallery at "2 / 3".
        gallery.getChildAt(1).performClick()
        val g = next(detail, Gallery::class.java)
        layout(g)
        settle()
        assertEquals("2 / 3", text(g, R.id.tv_counter_gallery))
        val pager = g.findViewById<ViewPager2>(R.id.vp_gallery)
        // A fake drag of 700 px to the left moves the pager forward one page, to "3 / 3".
        pager.beginFakeDrag()
        pager.fakeDragBy(-700f)
        pager.endFakeDrag()
        settle()
        assertEquals("3 / 3", text(g, R.id.tv_counter_gallery))
    }

    @Test
    fun moreInfoShowsDataPermissionsLanguagesInSections() {
        val detail = openDetail(100001)
        detail.findViewById<View>(R.id.tv_mas_info_app_detail).performClick()
        val info = next(detail, MoreInfo::class.java)
        settle { info.findViewById<View>(R.id.rl_loading_more_info).visibility == View.GONE }
        val data = info.findViewById<ViewGroup>(R.id.ll_data_more_info)
        assertEquals("Package: org.example.filehopper", (data.getChildAt(1) as TextView).text.toString())
        assertEquals("Author: North Labs", text(info, R.id.tv_author_more_info))
        val permissions = info.findViewById<ViewGroup>(R.id.ll_permissions_more_info)
        assertEquals(2, permissions.childCount)
        assertTrue((permissions.getChildAt(1) as TextView).text.startsWith("android.permission.READ_CONTACTS: "))
        // The permissions section starts collapsed, and each tap on its header toggles it.
        assertEquals(View.GONE, permissions.visibility)
        info.findViewById<View>(R.id.rl_permissions_more_info).performClick()
        assertEquals(View.VISIBLE, permissions.visibility)
        info.findViewById<View>(R.id.rl_permissions_more_info).performClick()
        assertEquals(View.GONE, permissions.visibility)
        val languages = info.findViewById<ViewGroup>(R.id.ll_languages_more_info)
        assertEquals(listOf("en", "es", "fr", "de"), (0 until languages.childCount).map { (languages.getChildAt(it) as TextView).text.toString() })
        info.findViewById<View>(R.id.rl_languages_more_info).performClick()
        assertEquals(View.VISIBLE, languages.visibility)

        // the author's name searches for all of the author's apps
        info.findViewById<View>(R.id.tv_author_more_info).performClick()
        val results = next(info, SearchActivity::class.java).findViewById<RecyclerView>(R.id.rv_search_activity)
        settle { (results.adapter?.itemCount ?: 0) > 0 }
        // Tapping the author's name starts a search that finds seven apps.
        assertEquals(7, results.adapter!!.itemCount)
    }

    /**
     * A report counts as ready once its loading view is gone.
     */
    private fun report(a: VirusTotalReport): VirusTotalReport {
        settle { a.findViewById<View>(R.id.rl_loading_vt).visibility == View.GONE }
        return a
    }

    @Test
    fun virusReportsOfAppOfOldVersionAndOfUnknownFile() {
        val detail = openDetail(723451)
        detail.findViewById<View>(R.id.ll_virustotal_shield_app_detail).performClick()
        val current = report(next(detail, VirusTotalReport::class.java))
        assertEquals("1 of 62 antivirus engines flag this file", text(current, R.id.tv_positives_vt))
        assertEquals(1, current.findViewById<ViewGroup>(R.id.ll_infections_vt).childCount)

        detail.findViewById<View>(R.id.tv_old_versions_app_detail).performClick()
        val old = next(detail, OldVersionsActivity::class.java)
        val list = old.findViewById<RecyclerView>(R.id.rv_old_versions)
        settle { (list.adapter?.itemCount ?: 0) > 1 }
        layout(old)
        list.getChildAt(0).findViewById<View>(R.id.iv_virustotal_report).performClick()
        val oldReport = report(next(old, VirusTotalReport::class.java))
        assertTrue(text(oldReport, R.id.tv_sha256_vt).startsWith("SHA-256: "))
        // The report for the first old version has a different SHA-256 from the current file's
        // report.
        assertTrue(text(oldReport, R.id.tv_sha256_vt) != text(current, R.id.tv_sha256_vt))

        val chat = openDetail(16786)
        chat.findViewById<View>(R.id.ll_virustotal_shield_app_detail).performClick()
        assertEquals("No antivirus engine flags this file (62 scanned)", text(report(next(chat, VirusTotalReport::class.java)), R.id.tv_positives_vt))

        // An AppInfo with no data yields the screen's error text in place of a report.
        val unknown = report(Robolectric.buildActivity(VirusTotalReport::class.java,
            Intent(app, VirusTotalReport::class.java).putExtra("appInfo", AppInfo())).setup().get())
        assertEquals(View.VISIBLE, unknown.findViewById<View>(R.id.tv_error_vt).visibility)
        assertEquals("No such file", text(unknown, R.id.tv_error_vt))
    }

    @Test
    fun dmcaFromDetail() {
        val detail = openDetail(16786)
        // the fixed headings have their text; a portrait review row gives its reply label none; no empty What's new
        for (id in listOf(R.id.tv_whats_new, R.id.tv_your_valoration, R.id.tv_write_review_app_detail, R.id.tv_reviews_app_detail,
                R.id.tv_similars_label_app_detail, R.id.tv_similars_clone_label_app_detail, R.id.tv_articles_app_detail)) assertTrue(text(detail, id).isNotEmpty())
        val reviews = detail.findViewById<ViewGroup>(R.id.ll_review_list_container)
        settle { reviews.childCount > 0 }
        // The first review row's reply label is empty, and What's new stays hidden.
        assertEquals("", reviews.getChildAt(0).findViewById<TextView>(R.id.tv_reply_review).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ll_whats_new).visibility)
        detail.findViewById<View>(R.id.tv_dmca_app_detail).performClick()
        val policy = next(detail, PrivacyPolicy::class.java)
        assertEquals(app.getString(R.string.dmca_text), text(policy, R.id.tv_text_privacy))
        val toolbar = policy.findViewById<Toolbar>(R.id.toolbar_privacy)
        assertEquals(app.getString(R.string.dmca_title), toolbar.title)
        (toolbar.getChildAt(0) as View).performClick()
        assertTrue(policy.isFinishing)
    }

    @Test
    fun homeCardDetailHasFullDataAndDownloadsAndOpensInstalledApp() {
        // Tracking is not allowed here, so opening a home card raises the question, which is
        // answered yes.
        val main = Robolectric.buildActivity(MainActivityScrollable::class.java).setup().get()
        settle()
        openCard(main, "Chat Relay")
        answerTracking(AlertDialog.BUTTON_POSITIVE)
        val root = layout(main)
        assertEquals("Example Studio", find<TextView>(root, R.id.tv_autor_app_detail)!!.text.toString())
        assertEquals("2.27 KB", find<TextView>(root, R.id.tv_size_status_download)!!.text.toString())
        assertEquals(1, find<ViewGroup>(root, R.id.ll_articles_app_detail)!!.childCount)
        // File id 4179255 is downloaded with storage already granted. The stored download then
        // reaches progress 100.
        assertTrue(download(main, root, "org.example.chatrelay", 4179255, false))
        val db = DBManager.getInstance(app)
        db.abrir()
        assertEquals(100, db.getDownloadByFileId("4179255").progress)
        db.cerrar()
        // The screen is laid out again so the updated button label can be read.
        assertEquals(app.getString(R.string.option_button_install), find<TextView>(layout(main), R.id.tv_status_download)!!.text.toString())

        // the same app installed, at the server's version
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.chatrelay"; versionName = "1.1.0"; longVersionCode = 13
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.chatrelay" }
        })
        val again = Robolectric.buildActivity(MainActivityScrollable::class.java).setup().get()
        settle()
        openCard(again, "Chat Relay")
        val r2 = layout(again)
        assertEquals(View.VISIBLE, find<View>(r2, R.id.tv_open_download_button)!!.visibility)
        assertTrue(find<View>(r2, R.id.rl_status_download)!!.visibility != View.VISIBLE)
    }

    /** Taps the home card of [name]. */
    private fun openCard(main: MainActivityScrollable, name: String) {
        var item = find<View>(layout(main), R.id.tv_titulo_card) { (it as TextView).text == name }!!
        // The card title itself is not clickable, so the loop climbs the parents to the first view
        // that has a click listener. The !! above fails if no card has that title.
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
        settle()
    }

    @Test
    fun declinedTrackingLeavesTheDetailUnavailable() {
        val intent = Intent(app, AppDetailActivity::class.java).putExtra("idPrograma", 16786)
        val detail = Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().get()
        settle()
        // Declining tracking leaves the name empty and shows the tracking-status message where the
        // detail would be.
        answerTracking(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("", text(detail, R.id.tv_nombre_app_detail))
        assertEquals(app.getString(R.string.status_tracking), text(detail, R.id.tv_coming_soon))
        assertTrue(detail.findViewById<View>(R.id.tv_coming_soon).isShown)
    }

    @Test
    fun searchWithoutResultsSaysSo() {
        val search = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(app, SearchActivity::class.java).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzzz")).setup().get()
        val msg = search.findViewById<TextView>(R.id.tv_msg_search_activity)
        // A query with no matches shows the no-results message once the search has answered.
        settle { msg.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_results_search), msg.text.toString())
    }
}
