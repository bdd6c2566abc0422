/*
 * Shows an app's earlier versions one page at a time and lets the user download, install or roll
 * back to any of them. Loading runs as a coroutine: it resolves appInfo (from the extras, or by
 * looking the installed app up on the server), fetches one page of versions, sorts it, then
 * creates or refreshes the adapter on the main thread. The click listener drives paging and the
 * action button. The action button deletes a partial file, installs a finished one, or queues a
 * download through WorkManager. Installing a version below the installed one goes through a
 * warning, an uninstall and a reinstall of a saved file path. The inner Runnables each check the
 * package name before refreshing or reloading, and the shared loading flag keeps them quiet while
 * a load is running.
 */
package com.velvavik.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.adapters.OldVersionAdapter
import com.velvavik.core.UptodownCore
import com.velvavik.core.utils.Const
import com.velvavik.listener.OldVersionClickListener
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.models.OldVersion
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import com.velvavik.workers.DownloadApkWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.velvavik.activities.preferences.SettingsPreferences

class OldVersionsActivity : BaseActivity() {
    /**
     * Server-side description of the app. Its oldVersions list holds the page currently shown and
     * is replaced on each successful load.
     */
    internal var appInfo: AppInfo? = null
    internal var noDataTextView: TextView? = null
    internal var loadingLayout: RelativeLayout? = null
    internal var recyclerView: RecyclerView? = null
    internal var adapter: OldVersionAdapter? = null
    private var clickListener: OldVersionClickListener? = null
    /**
     * The installed copy of the app, if any. Whenever appInfo is known it is re-read from the
     * device on every load.
     */
    internal var app: App? = null
    /**
     * True from the start of a load until its main-thread finally block; the Runnables skip
     * adapter work while it is set.
     */
    internal var loading = false
    /**
     * Only the first load after onCreate shows the loading overlay; later page loads replace the
     * list without it.
     */
    internal var firstLoad = false
    private var dialog: AlertDialog? = null
    /**
     * Always page * LIMIT, so page 2 gives offset 40.
     */
    internal var offset = 0
    internal var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.old_versions_activity)

        try {
            firstLoad = true
            // Either extra may be missing; with only "app", loadDataSuspend has to find appInfo on
            // the server.
            intent?.extras?.apply {
                if (containsKey("app")) app = getParcelable("app")
                if (containsKey("appInfo")) appInfo = getParcelable("appInfo")
            }

            clickListener = object : OldVersionClickListener {
                override fun onActionClicked(position: Int) { onActionButtonClicked(position) }
                override fun onVirusTotalReportClicked(oldVersionId: Int) { onVersionClicked(oldVersionId) }
                // Page moves are guarded by isClickRepeated. For example, going from page 1 gives
                // page 0 and offset 0, and the same list is then reloaded.
                override fun onPreviousPage() {
                    if (!isClickRepeated()) {
                        loading = true
                        page -= 1
                        offset = page * LIMIT
                        loadOldVersions()
                    }
                }
                override fun onNextPage() {
                    if (!isClickRepeated()) {
                        loading = true
                        page += 1
                        offset = page * LIMIT
                        loadOldVersions()
                    }
                }
            }
            // No data is requested here; the first load starts from onResume.
            setupViews()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Re-inflating the layout replaces every view, so the fields are re-bound and the existing
     * adapter is reattached; this keeps the shown data without reloading it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setContentView(R.layout.old_versions_activity)
        setupViews()
        recyclerView!!.adapter = adapter
    }

    private fun setupViews() {
        findViewById<Toolbar>(R.id.toolbar_old_versions)?.apply {
            ContextCompat.getDrawable(this@OldVersionsActivity, R.drawable.vector_arrow_angle_left_color_adaptable)?.let { navigationIcon = it }
            setNavigationOnClickListener(OldVersionsToolbarBackClickListener(this@OldVersionsActivity))
        }
        findViewById<TextView>(R.id.tv_app_name_old_versions).apply {
            typeface = UptodownApp.tfRobotoLight
            // The server name is preferred; the installed app's name is used only when appInfo is
            // null.
            appInfo?.let { text = it.nombre } ?: app?.let { text = it.name }
        }
        val explanationTextView = findViewById<TextView>(R.id.tv_explanation_old_version)
        noDataTextView = findViewById(R.id.tv_no_data_old_version)
        explanationTextView.typeface = UptodownApp.tfRobotoBold
        noDataTextView!!.typeface = UptodownApp.tfRobotoLight

        recyclerView = findViewById(R.id.rv_old_versions)
        recyclerView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        // The overlay takes its own clicks so taps do not reach the list beneath it while it is
        // visible.
        loadingLayout = findViewById<RelativeLayout>(R.id.rl_loading_old_version).apply { setOnClickListener(OldVersionsIgnoreClickListener.INSTANCE) }
    }

    override fun onResume() {
        super.onResume()
        // The list reloads each time the activity comes back to the front, for example after the
        // system installer or uninstaller closes.
        loadOldVersions()
    }

    private fun createAdapter() {
        // Needs non-null appInfo and clickListener; it is only called after appInfo.oldVersions
        // has been checked.
        adapter = OldVersionAdapter(appInfo!!, app, this, clickListener!!)
    }

    private fun loadOldVersions() {
        // Launches a coroutine on the IO dispatcher and returns at once; loadDataSuspend switches
        // to Main itself for UI work.
        CoroutineScope(Dispatchers.IO).launch { loadDataSuspend() }
    }

    private suspend fun loadDataSuspend() {
        // The load runs in three phases in order: UI flags on Main, network on IO, then binding on
        // Main.
        withContext(Dispatchers.Main) { loading = true; if (loadingLayout != null && firstLoad) loadingLayout?.visibility = View.VISIBLE }
        withContext(Dispatchers.IO) {
            // last "success" value read from any of the responses below
            var success = 0
            try {
                // Refreshes the installed app so version comparisons reflect what is on the device
                // now, for example after a rollback.
                appInfo?.let { app = StaticResources.loadAppInstalled(applicationContext, it.packagename) }
                val wsHelper = WSHelper(applicationContext)
                // With only the installed app known, the server is asked for the program id by
                // package name and signature, and then for the full program.
                if (appInfo == null && app != null) {
                    val programa = wsHelper.getIdProgram(app!!.packagename, app!!.md5signature)
                    // A response of {"success":1,"data":{"id":123}} gives 123. A missing "data", a
                    // null id or an error result gives 0, and the second request is then skipped.
                    val idApp = if (!programa.error && programa.json != null) {
                        JSONObject(programa.json!!).let { jsonResponse ->
                            if (jsonResponse.has("success")) success = jsonResponse.getInt("success")
                            if (jsonResponse.has("data")) {
                                val data = jsonResponse.getJSONObject("data")
                                if (!data.isNull("id")) data.getInt("id") else 0
                            } else 0
                        }
                    } else 0

                    if (idApp > 0) {
                        val appInfoGetted = wsHelper.getProgram(idApp)
                        if (!appInfoGetted.error && appInfoGetted.json != null) {
                            JSONObject(appInfoGetted.json!!).let { jsonResponse ->
                                if (jsonResponse.has("success")) success = jsonResponse.getInt("success")
                                val data = if (jsonResponse.has("data")) jsonResponse.getJSONObject("data") else null
                                // appInfo is replaced only if this response itself reports success
                                // 1 and carries data.
                                if (success == 1 && data != null) appInfo = AppInfo.fromJSONObject(data)
                            }
                        }
                    }
                }

                appInfo?.let {
                    // Requests LIMIT entries starting at offset; on page 1 that is entries 20 to
                    // 39.
                    val result = wsHelper.oldVersions(it.idPrograma, LIMIT, offset)
                    if (!result.error && result.json != null && result.json!!.isNotEmpty()) {
                        JSONObject(result.json!!).let { response ->
                            if (response.has("success")) success = response.getInt("success")
                            // The list is parsed from the raw JSON string, separately from the
                            // response object read above.
                            val versions = OldVersion.oldVersionsFromJson(result.json!!)
                            if (versions != null && versions.size > 0) {
                                // An empty or unparsable page leaves the previous list in appInfo,
                                // so the adapter keeps showing it.
                                versions.sortWith(OldVersionComparator.INSTANCE)
                                appInfo?.oldVersions = versions
                            }
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        withContext(Dispatchers.Main) {
            try {
                // The no-data text is shown only when no appInfo or no version list was obtained.
                if (appInfo != null && appInfo!!.oldVersions != null) {
                    if (adapter == null) {
                        createAdapter()
                        recyclerView!!.adapter = adapter
                    } else {
                        // The adapter gets the current page, the new list and the refreshed
                        // installed app before redrawing.
                        adapter?.apply { setPage(this@OldVersionsActivity.page); setDatos(appInfo!!.oldVersions); setAppInstalled(app) }
                        notifyAdapterChanged()
                    }
                } else noDataTextView!!.visibility = View.VISIBLE
            } catch (e: Exception) { e.printStackTrace() }
            finally { firstLoad = false; loadingLayout?.let { it.visibility = View.GONE }; loading = false }
        }
    }

    internal fun notifyAdapterChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Compares the server version string, read as an integer, with the installed versionCode. For
     * example, "41" against installed 42 gives true, and a package that is not installed gives
     * false.
     */
    private fun isInstalledVersionOlder(packageName: String, version: String?): Boolean {
        return try {
            val installedPackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            version != null && version.toInt() < installedPackageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) { false }
    }

    /**
     * Any earlier dialog is dismissed first so only one warning shows. The dialog cannot be
     * cancelled; OK starts the rollback through ConfirmRollbackListener.
     */
    private fun showRollbackWarning(packageName: String, fileName: String?) {
        dialog?.dismiss()
        val builder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.warning_title))
            setMessage(R.string.msg_warning_old_versions)
            setCancelable(false)
            setPositiveButton(android.R.string.ok, ConfirmRollbackListener(this@OldVersionsActivity, fileName, packageName))
            setNegativeButton(android.R.string.cancel, OldVersionsDialogClickListener.INSTANCE)
        }
        dialog = builder.create()
        if (!isFinishing) dialog?.show()
    }

    private fun openVirusTotalReport(oldVersionId: Int) {
        // The report opens only when appInfo allows downloads.
        if (!isFinishing && appInfo?.isDownloadAllowed == true) {
            startActivity(Intent(applicationContext, VirusTotalReport::class.java).apply {
                putExtra("appInfo", appInfo)
                putExtra("oldVersionId", oldVersionId)
            })
        }
    }

    /**
     * A downgrade needs the current app removed first, so it goes through the warning. Otherwise
     * the file in the downloads folder is installed straight away, after the package is recorded
     * in packageNameToDeleteFromDataBase.
     */
    private fun installApkFile(packageName: String, version: String?, fileName: String?) {
        if (isInstalledVersionOlder(packageName, version)) showRollbackWarning(packageName, fileName)
        else File(StaticResources.getPathDownloads(this) + fileName).let {
            packageNameToDeleteFromDataBase = packageName
            UptodownCore(this).launchInstallation(it)
        }
    }

    private fun uninstallPackage(packageName: String) {
        packageNameToDeleteFromDataBase = packageName
        UptodownCore(this).launchUninstall(packageName)
    }

    /**
     * Acts only when no installed app is known or the chosen version code differs from the
     * installed one, compared ignoring case. A stored download with progress 1–99 has its file
     * deleted, 100 is installed, and any other progress is queued again. A download with null
     * progress does nothing, and with no record a new download is queued.
     */
    fun onActionButtonClicked(position: Int) {
        if (appInfo?.oldVersions != null && position < appInfo!!.oldVersions!!.size) {
            val oldVersion = appInfo!!.oldVersions!![position].versionCode
            if (app == null || (oldVersion != null && !oldVersion.equals(app!!.versionCode, ignoreCase = true))) {
                DBManager.getInstance(applicationContext).run {
                    abrir()
                    val download: Download? = getDownloadByFileId(appInfo!!.oldVersions!![position].fileId)
                    cerrar()
                    download?.apply {
                        progress?.let {
                            if (it in 1..99) name?.let { StaticResources.deleteApk(applicationContext, it) }
                            else if (progress == 100) installApkFile(appInfo!!.packagename!!, versioncode, name) else enqueueDownload(this)
                        }
                    }?:let {
                        enqueueDownload(Download().apply {
                            fileId = appInfo!!.oldVersions!![position].fileId
                            versioncode = appInfo!!.oldVersions!![position].versionCode
                        })
                    }
                }
            }
        }
    }

    /**
     * The argument is used as an index into the current list, and that entry's fileId is passed to
     * the report.
     */
    fun onVersionClicked(position: Int) {
        if (appInfo?.oldVersions != null && position < appInfo!!.oldVersions!!.size) {
            openVirusTotalReport(appInfo!!.oldVersions!![position].fileId!!.toInt())
        }
    }

    /**
     * The download is filled from appInfo and registered first; a negative result shows the error
     * with code 41. A new worker is started only when none tagged "downloadApkWorker" is running
     * or queued; otherwise only a queued message is shown.
     */
    private fun enqueueDownload(download: Download) {
        download.completeFromAppInfo(appInfo!!, this)
        if (download.registerDownload(this) >= 0) {
            if(!UptodownApp.isWorkRunningOrEnqueued("downloadApkWorker")) {
                WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.Builder(DownloadApkWorker::class.java).addTag("downloadApkWorker").setInputData(Data.Builder().putInt("downloadId", download.id).build()).build())
            } else {
                Toast.makeText(this, String.format(getString(R.string.msg_added_to_downlads_queue), appInfo!!.nombre), Toast.LENGTH_LONG).show()
            }
        } else Toast.makeText(this, getString(R.string.error_cant_enqueue_download) + " (41)", Toast.LENGTH_LONG).show()
    }

    /* CHANGES IN APKS EVENTS */
    inner class InstallApk(private val packageName: String) : Runnable {
        /**
         * Second half of a rollback: for the matching package it installs the file path that
         * ConfirmRollbackListener saved before uninstalling.
         */
        override fun run() {
            if (appInfo?.packagename != null && appInfo!!.packagename.equals(packageName, ignoreCase = true)) {
                SettingsPreferences.getApkNameToRollback(this@OldVersionsActivity.applicationContext)?.let {
                    UptodownCore(this@OldVersionsActivity).launchInstallation(File(it))
                }
            }
        }
    }

    inner class UpdateAdapter : Runnable {
        override fun run() {
            // Redraws existing rows without fetching, and does nothing while a load is in
            // progress.
            if (adapter != null && !loading) notifyAdapterChanged()
        }
    }

    inner class UpdateUI(private val packageName: String) : Runnable {
        /**
         * Reloads only when the package matches the installed app or appInfo, and not while a load
         * is already running.
         */
        override fun run() {
            if (!loading) {
                var iguales = false
                if (app?.packagename != null && app!!.packagename.equals(packageName, ignoreCase = true)) iguales = true

                if (!iguales) if (appInfo?.packagename == null || !appInfo!!.packagename.equals(packageName, ignoreCase = true)) return
                loadOldVersions()
            }
        }
    }

    inner class InstallOrUninstallApp(private val packageName: String, private val versionCode: String, private val downloadName: String) : Runnable {
        /**
         * Goes through installApkFile, so a downgrade still shows the rollback warning.
         */
        override fun run() {
            if (appInfo?.packagename != null && appInfo!!.packagename.equals(packageName, ignoreCase = true)) {
                installApkFile(appInfo!!.packagename!!, versionCode, downloadName)
            }
        }
    }

    inner class UpdateRootInstalling(private val packageName: String?, private val resultCode: Int) : Runnable {
        /**
         * Any uninstall result hides the overlay. While an install is in progress the rows are
         * only redrawn, and a successful system install reloads the list when the package matches.
         */
        override fun run() {
            if (packageName != null && packageName.equals(appInfo?.packagename, true)) {
                if (resultCode == Const.UNINSTALL_OK) loadingLayout?.visibility = View.GONE else if (resultCode == Const.UNINSTALL_FAILED) loadingLayout?.visibility = View.GONE
                if (resultCode == Const.AS_ROOT_INSTALLING || resultCode == Const.AS_SYSTEM_INSTALLING) {
                    if (adapter != null && !loading) notifyAdapterChanged()
                } else if (resultCode == Const.AS_SYSTEM_INSTALL_OK && !loading) {
                    var iguales = false
                    if (app?.packagename != null && app!!.packagename.equals(packageName, ignoreCase = true)) iguales = true

                    if (!iguales && (appInfo?.packagename == null || !appInfo!!.packagename.equals(packageName, true))) return
                    loadOldVersions()
                }
            }
        }
    }

    companion object {
        /**
         * Page size sent to the server and used to compute offset.
         */
        const val LIMIT = 20

        /**
         * Closes the dialog without any other action; used for the warning's cancel button.
         */
        @JvmStatic
        fun onDialogDismissClick(dialog: DialogInterface, which: Int) { dialog.dismiss() }

        /**
         * Toolbar navigation acts like the back button.
         */
        @JvmStatic
        fun onToolbarBackClick(activity: OldVersionsActivity, view: View) { activity.onBackPressed() }

        // Taps on the loading overlay are swallowed so the list underneath can't be used.
        @JvmStatic
        fun ignoreClick(view: View) {}

        /**
         * Saves the full path of the chosen file before starting the uninstall, so the file can
         * still be found once the old package is gone and installed again.
         */
        private class ConfirmRollbackListener(private var activity: OldVersionsActivity, private var fileName: String?, val packageName: String) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                SettingsPreferences.setApkNameToRollback(activity, StaticResources.getPathDownloads(activity) + fileName)
                activity.uninstallPackage(packageName)
            }
        }
    }
}
