/*
 * Shows one app's details in a TV DetailsSupportFragment and keeps its action buttons in step with
 * three sources: the installed package, the stored downloads row for the app's file id, and
 * in-memory state pushed by updateUI and updateStatus. Each of these ends in refreshActions, which
 * clears and rebuilds the action list. Clicking an action queues a download through
 * DownloadApkWorker, installs or uninstalls through UptodownCore, or launches the app. The icon
 * loads on an IO coroutine and replaces the launcher placeholder when it arrives.
 */
package com.velvavik.tv.ui.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.core.UptodownCore
import com.velvavik.core.utils.Const
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App detail on TV: name, version, author and description of the "appInfo" extra, with the action
 * its state allows: download (or update), progress while downloading, install of the downloaded
 * file, open and uninstall.
 */
class TvAppDetailFragment : DetailsSupportFragment() {
    private var appInfo: AppInfo? = null
    private var detailsRow: DetailsOverviewRow? = null
    /**
     * One adapter instance is shared with the row, so clearing and adding to it changes the
     * buttons on screen.
     */
    private val actions = ArrayObjectAdapter()
    /** Progress of the running download of this app, -1 when none is known. */
    private var downloading = -1
    /** Text that replaces the actions while an install or uninstall runs. */
    private var busyLabel: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appInfo = activity?.intent?.getParcelableExtra("appInfo")
        // Without the extra, nothing is set up: no rows and no actions.
        val appInfo = appInfo ?: return

        val rowPresenter = FullWidthDetailsOverviewRowPresenter(DescriptionPresenter())
        // Clicks reach onActionClicked with an Action whose id is one of the constants below.
        rowPresenter.setOnActionClickedListener { action -> onActionClicked(action) }
        val row = DetailsOverviewRow(appInfo)
        row.imageDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_launcher)
        row.actionsAdapter = actions
        detailsRow = row
        val rows = ArrayObjectAdapter(rowPresenter)
        rows.add(row)
        adapter = rows
        loadIcon(appInfo.iconoWithParams)
    }

    override fun onResume() {
        super.onResume()
        // An install or uninstall screen may have just closed.
        busyLabel = null
        refreshActions()
    }

    private fun loadIcon(url: String?) {
        if (url == null) return
        val context = requireContext().applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            var bitmap: Bitmap? = null
            try {
                // Picasso's get() loads synchronously, so it runs off the main thread. A failure
                // only leaves the placeholder icon.
                bitmap = Picasso.get().load(url).get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                // The row image is changed back on the main thread.
                if (bitmap != null) detailsRow?.setImageBitmap(context, bitmap)
            }
        }
    }

    /** Rebuilds the actions from the installed package and the stored download of this file. */
    private fun refreshActions() {
        val context = context ?: return
        val appInfo = appInfo ?: return
        actions.clear()
        // While a label is set, it is the only action, even for an installed app.
        val label = busyLabel
        if (label != null) {
            actions.add(Action(ACTION_NONE, label))
            return
        }
        val installed = StaticResources.loadAppInstalled(context, appInfo.packagename)
        val download = getDownload(context)
        // The in-memory progress wins. With none (-1), the stored row's progress is used, and no
        // row gives 0. For example, downloading -1 and a row at 40 gives 40.
        val progress = if (downloading >= 0) downloading else download?.progress ?: 0
        val file = download?.name?.let { File(StaticResources.getPathDownloads(context) + it) }
        // Version codes that are missing or not numbers give null, which makes outdated false.
        val lastVersion = appInfo.last_versioncode?.toLongOrNull()
        val installedVersion = installed?.versionCode?.toLongOrNull()
        // For example, last 105 over installed 100 is outdated; equal codes are not.
        val outdated = installed != null && lastVersion != null && installedVersion != null &&
            lastVersion > installedVersion

        // Checked in order: a running or part-done download, then a finished file on disk worth
        // installing, then download for a missing app, then update. For example, installed 100,
        // last 105, a row at 100 and the file present give Install, Open and Uninstall.
        if (downloading >= 0 || progress in 1..99) {
            actions.add(Action(ACTION_NONE, getString(R.string.notification_downloading, progress)))
        } else if (progress == 100 && file != null && file.exists() && (installed == null || outdated)) {
            actions.add(Action(ACTION_INSTALL, getString(R.string.option_button_install)))
        } else if (installed == null) {
            actions.add(Action(ACTION_DOWNLOAD, getString(R.string.updates_button_download_app)))
        } else if (outdated) {
            actions.add(Action(ACTION_DOWNLOAD, getString(R.string.updates_button_update_app)))
        }
        // Open and uninstall are added for any installed app, next to whatever first action was
        // chosen.
        if (installed != null) {
            actions.add(Action(ACTION_OPEN, getString(R.string.action_open_detail)))
            actions.add(Action(ACTION_UNINSTALL, getString(R.string.action_uninstall_detail)))
        }
    }

    private fun getDownload(context: Context): Download? {
        val dbManager = DBManager.getInstance(context)
        dbManager.abrir()
        // Both callers check appInfo first, so the !! holds. The key is idFichero as text, the
        // same form completeFromAppInfo stores in fileId.
        val download = dbManager.getDownloadByFileId(appInfo!!.idFichero.toString())
        dbManager.cerrar()
        return download
    }

    private fun onActionClicked(action: Action) {
        val context = context ?: return
        val appInfo = appInfo ?: return
        when (action.id) {
            ACTION_DOWNLOAD -> enqueueDownload(context, appInfo)
            ACTION_INSTALL -> {
                // With no row or no file name, the click does nothing.
                val name = getDownload(context)?.name ?: return
                UptodownCore(context).launchInstallation(File(StaticResources.getPathDownloads(context) + name))
            }
            ACTION_OPEN -> {
                val pm = context.packageManager
                // The TV launcher intent comes first, then the phone one. With neither, nothing
                // opens.
                val intent = pm.getLeanbackLaunchIntentForPackage(appInfo.packagename)
                    ?: pm.getLaunchIntentForPackage(appInfo.packagename)
                if (intent != null) startActivity(intent)
            }
            ACTION_UNINSTALL -> UptodownCore(context).launchUninstall(appInfo.packagename)
        }
    }

    /** Stores the download and hands it to the download worker, one worker at a time. */
    private fun enqueueDownload(context: Context, appInfo: AppInfo) {
        val download = Download()
        // Only unset fields are filled, so the row gets this app's latest file id and version.
        download.completeFromAppInfo(appInfo, context)
        // A negative row id means nothing was stored: a toast is shown and no work request is
        // made.
        if (download.registerDownload(context) < 0) {
            Toast.makeText(context, getString(R.string.error_cant_enqueue_download), Toast.LENGTH_LONG).show()
            return
        }
        // If a worker with this tag is already running or queued, no new request is made. The row
        // is still stored and the user is told it joined the queue.
        if (UptodownApp.isWorkRunningOrEnqueued("downloadApkWorker")) {
            Toast.makeText(context, getString(R.string.msg_added_to_downlads_queue, appInfo.nombre), Toast.LENGTH_LONG).show()
        } else {
            // The worker's input is the new row's id, which registerDownload has just set.
            val request = OneTimeWorkRequest.Builder(DownloadApkWorker::class.java)
                .addTag("downloadApkWorker")
                .setInputData(Data.Builder().putInt("downloadId", download.id).build())
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
        // Shows the downloading label at 0% before the worker reports.
        downloading = 0
        refreshActions()
    }

    /** Download progress from DownloadApkWorker (codes 200-207) for this app's file. */
    fun updateUI(code: Int, download: Download?) {
        val appInfo = appInfo ?: return
        // Reports for other files are ignored; fileId is compared as text with idFichero.
        if (download == null || download.fileId != appInfo.idFichero.toString()) return
        // Start shows 0% and progress copies the row's value. A finish, failure or cancel goes
        // back to -1 so the stored row decides, and other codes keep the last value. For example,
        // after a finish with the row at 100 and the file present, Install appears.
        downloading = when (code) {
            DownloadApkWorker.RC_DOWNLOAD_START -> 0
            DownloadApkWorker.RC_DOWNLOAD_PROGRESS_UPDATE -> download.progress
            DownloadApkWorker.RC_DOWNLOAD_FINISHED, DownloadApkWorker.RC_DOWNLOAD_FAILED,
            DownloadApkWorker.RC_DOWNLOAD_CANCELLED -> -1
            else -> downloading
        }
        refreshActions()
    }

    /** The package was installed, updated or removed. */
    fun updateStatus(packageName: String?) {
        // A null or different package is ignored.
        if (packageName != null && packageName == appInfo?.packagename) {
            busyLabel = null
            refreshActions()
        }
    }

    /** Root installer result (301-307, 351-353) for a package. */
    fun updateStatus(code: Int, packageName: String) {
        if (packageName != appInfo?.packagename) return
        // Installing as root or as system, and uninstalling, show a label. Every other code clears
        // it, so the normal actions return.
        busyLabel = when (code) {
            Const.AS_ROOT_INSTALLING, Const.AS_SYSTEM_INSTALLING -> getString(R.string.installing)
            Const.UNINSTALLING -> getString(R.string.uninstalling)
            else -> null
        }
        refreshActions()
    }

    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: ViewHolder, item: Any) {
            val appInfo = item as AppInfo
            vh.title.text = appInfo.nombre
            // A missing version or author is skipped: version 1.2 with no author gives just "1.2".
            vh.subtitle.text = listOfNotNull(appInfo.version, appInfo.autor).joinToString(" · ")
            // The short description fills in when the full one is null.
            vh.body.text = appInfo.descripcion ?: appInfo.descripcioncorta
        }
    }

    companion object {
        /**
         * ACTION_NONE marks plain labels. onActionClicked has no branch for it, so clicking one
         * does nothing.
         */
        private const val ACTION_NONE = 0L
        private const val ACTION_DOWNLOAD = 1L
        private const val ACTION_INSTALL = 2L
        private const val ACTION_OPEN = 3L
        private const val ACTION_UNINSTALL = 4L
    }
}
