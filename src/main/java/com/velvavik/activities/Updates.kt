/*
 * Lists installed apps that have a stored, non-ignored update, lets the user download, cancel or
 * install each one or all at once, and shows apps updated in the last week. onCreate builds both
 * lists and wires small listener classes that call back into the companion's static handlers, so
 * most of the behaviour lives there. onResume and nearly every action end in refresh, which shows
 * the overlay and hands loading to UpdatesRefreshCoroutine. Download state is kept in the Update
 * rows through DBManager, each access bracketed by abrir and cerrar. selectedApp carries the app
 * picked in a dialog into the option handlers, and the inner Runnables let download results and
 * tracking start or end reach this screen.
 */
package com.velvavik.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.adapters.RecentUpdatesAdapter
import com.velvavik.adapters.UpdatesAdapter
import com.velvavik.core.UptodownCore
import com.velvavik.listener.AppClickListener
import com.velvavik.listener.UpdateClickListener
import com.velvavik.models.App
import com.velvavik.models.Download
import com.velvavik.models.Update
import com.velvavik.util.BackupAppUtil
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker
import com.velvavik.workers.GenerateQueueWorker
import java.io.File

/**
 * The pending updates (the Update rows the update check stores) of installed apps, each with its
 * download / cancel / install button and options, the "download all" run and, apart, the apps
 * updated in the last week. Update downloads go through GenerateQueueWorker and DownloadApkWorker
 * into the downloads folder; their progress comes back through DownloadApkReceiver.
 */
class Updates : BaseActivity(), UpdateClickListener, AppClickListener {
    /**
     * Set by finishLoadingUpdates: true only when no listed app has an unfinished queued download
     * and no GenerateQueueWorker work is running or enqueued.
     */
    var showInstallAll = false
    /**
     * Its apps list is the one that row positions index into, and the list that the update-all,
     * cancel-all and install-all handlers loop over.
     */
    var updatesAdapter: UpdatesAdapter? = null
    /**
     * Public so the Java UpdatesBackupOverlay can reach it through getLoadingLayout; refresh also
     * makes it visible.
     */
    var loadingLayout: RelativeLayout? = null
    private var recentAdapter: RecentUpdatesAdapter? = null
    private var toolbar: Toolbar? = null
    private var tvChecking: TextView? = null
    private var tvNoData: TextView? = null
    private var tvRecentTitle: TextView? = null
    private var rvRecent: RecyclerView? = null
    /**
     * Set by showOptions and by a tap on a recent row, then read by the option handlers; it is not
     * cleared when the dialog closes.
     */
    private var selectedApp: App? = null
    /**
     * Holds only the last dialog built; a new dialog replaces the reference, and handlers dismiss
     * whichever one it points to.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.updates_activity)
        loadingLayout = findViewById(R.id.rl_loading_updates)
        tvChecking = findViewById(R.id.tv_checking_updates)
        tvNoData = findViewById(R.id.tv_no_data_updates)
        tvRecentTitle = findViewById(R.id.tv_title_recent_updates)
        rvRecent = findViewById(R.id.rv_recent_updates)
        // The adapter gets the header's update-all and cancel-all listeners plus
        // UpdatesMenuListener as one array, alongside this activity.
        updatesAdapter = UpdatesAdapter(ArrayList(), this, this,
            arrayOf(UpdatesUpdateAllClickListener(this), UpdatesCancelAllClickListener(this), UpdatesMenuListener(this)))
        findViewById<RecyclerView>(R.id.rv_updates).apply {
            layoutManager = LinearLayoutManager(this@Updates, RecyclerView.VERTICAL, false)
            adapter = updatesAdapter
        }
        // The recent list also reports to this activity, so its taps arrive at the
        // onRowClicked(view, position) overload rather than the position-only one.
        recentAdapter = RecentUpdatesAdapter(ArrayList(), this, this)
        rvRecent!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvRecent!!.adapter = recentAdapter
        initListeners()
        // Starts an update check once per creation; onResume only reloads what is already stored.
        UptodownApp.startTracking()
    }

    private fun initListeners() {
        toolbar = findViewById(R.id.toolbar_updates)
        toolbar!!.navigationIcon = ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left_color_adaptable)
        toolbar!!.setNavigationOnClickListener(UpdatesToolbarBackClickListener(this))
        toolbar!!.inflateMenu(R.menu.menu_updates)
        toolbar!!.setOnMenuItemClickListener(UpdatesMenuItemClickListener(this))
        tvNoData!!.setOnClickListener(UpdatesClickListener(this))
        tvRecentTitle!!.setOnClickListener(UpdatesViewListener(this))
        // A click listener that does nothing makes the overlay clickable, so taps on it are
        // consumed instead of reaching the lists underneath.
        loadingLayout!!.setOnClickListener(UpdatesStaticClickListener.INSTANCE)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so rows pick up downloads or installs that changed while the screen
        // was hidden.
        refresh()
    }

    /** Shows the overlay, then loads the list; the overlay goes when it is done. */
    fun refresh() {
        loadingLayout?.visibility = View.VISIBLE
        UpdatesRefreshCoroutine(this).execute()
    }

    /**
     * The installed apps with a stored update that is neither ignored nor of an excluded app, by
     * name, and the apps updated in the last week, newest first.
     */
    fun loadUpdates() {
        val installed = StaticResources.loadAppsInstalled(this)
        val db = DBManager.getInstance(this)
        db.abrir()
        // An app is dropped when exclude is 1, when it has no stored Update row, or when that row
        // has ignoreVersion 1; every lookup happens before cerrar.
        val outdated = ArrayList(installed.filter { app ->
            val update = db.getUpdate(app.packagename)
            app.exclude != 1 && update != null && update.ignoreVersion != 1
        }.sortedWith(UpdatesNameComparator.INSTANCE))
        db.cerrar()
        // The cutoff is now minus 604,800,000 ms; for now = 1,000,000,000,000 it is
        // 999,395,200,000.
        val weekAgo = System.currentTimeMillis() - WEEK_MS
        // System apps are skipped, and lastUpdateTime must be both after firstInstallTime and
        // after the cutoff, so an app whose last update time equals its install time is left out.
        val recent = ArrayList(installed.filter { !it.isSystemApp && it.lastUpdateTime > it.firstInstallTime && it.lastUpdateTime > weekAgo }
            .sortedWith(UpdatesVersionComparator.INSTANCE))
        updatesAdapter?.setData(outdated)
        recentAdapter?.setDatos(recent)
        // Title and list are hidden together when nothing qualifies; onViewClick can later toggle
        // only the list.
        val recentVisibility = if (recent.isEmpty()) View.GONE else View.VISIBLE
        tvRecentTitle?.visibility = recentVisibility
        rvRecent?.visibility = recentVisibility
    }

    /** The header's buttons and the empty message follow the loaded list. */
    fun finishLoadingUpdates() {
        val apps = updatesAdapter?.apps ?: ArrayList()
        // Downloads are treated as running while any listed app has an unfinished queued download
        // or queue-building work is pending; install-all is then withheld and cancel-all shown.
        val running = queuedDownloads().isNotEmpty() || UptodownApp.isWorkRunningOrEnqueued(GENERATE_QUEUE_TAG)
        showInstallAll = !running
        updatesAdapter?.cancelAllVisible = running
        tvNoData?.visibility = if (apps.isEmpty()) View.VISIBLE else View.GONE
        // Passes whether any update is listed and whether at least one has a finished file; any
        // stops at the first hit, but each check does its own database reads.
        UpdatesAllStatusCoroutine(apps.isNotEmpty(), apps.any { downloadedFile(it.packagename) != null }, this).execute()
    }

    /** Antivirus check: warns when the installed APK of an app to update is on the positives list. */
    fun launchAsyncTaskCheckUptodownProtect() {
        // No adapter means no check; the thread works on a copy of the list taken on the calling
        // thread.
        val apps = ArrayList(updatesAdapter?.apps ?: return)
        Thread {
            try {
                // Apps whose hash comes back null are left out; a null package name throws and
                // ends in the catch below.
                val hashes = apps.mapNotNull { MyAppsUpdatesCommons.installedSha256(this, it.packagename!!) }
                // A null answer ends the thread and leaves the current warning untouched.
                val flagged = (MyAppsUpdatesCommons.flaggedPositives(this, hashes) ?: return@Thread)
                    .filter { it.positives > 0 }.size
                runOnUiThread {
                    // The warning carries the count of hashes with positives above 0, and a count
                    // of 0 clears it; only position 0 is redrawn.
                    updatesAdapter?.protectWarning = if (flagged > 0) getString(R.string.updates_protect_warning, flagged) else null
                    updatesAdapter?.notifyItemChanged(0)
                }
            } catch (e: Exception) {
                // Failures are only printed, so the warning keeps its earlier value.
                e.printStackTrace()
            }
        }.start()
    }

    /** The queued downloads, not finished, of the listed apps. */
    private fun queuedDownloads(): List<Download> {
        val apps = updatesAdapter?.apps ?: return emptyList()
        val db = DBManager.getInstance(this)
        db.abrir()
        val downloads = db.downloads
        db.cerrar()
        // Package names match ignoring case, and only progress below 100 counts; a download at 100
        // is left out.
        return downloads.filter { d -> d.progress < 100 && apps.any { it.packagename.equals(d.packagename, ignoreCase = true) } }
    }

    /**
     * Each helper opens and closes the database around its one call, so they can be combined
     * freely at the cost of one abrir/cerrar pair apiece.
     */
    private fun getUpdate(packagename: String?): Update? {
        val db = DBManager.getInstance(this)
        db.abrir()
        val update = db.getUpdate(packagename)
        db.cerrar()
        return update
    }

    private fun saveUpdate(update: Update) {
        val db = DBManager.getInstance(this)
        db.abrir()
        db.updateAppUpdate(update)
        db.cerrar()
    }

    /** The update's download: by its file once started, else its row still waiting in the queue. */
    private fun downloadOf(update: Update?): Download? {
        update ?: return null
        val db = DBManager.getInstance(this)
        db.abrir()
        // Once nameApkFile is set the download is found by that file name; before that, the queued
        // row is found by package.
        val download = if (update.nameApkFile != null) db.getDownload(update.nameApkFile)
            else db.getQueuedDownload(update.packagename)
        db.cerrar()
        return download
    }

    /** The update's APK once fully downloaded (its SHA-256 checked by the worker), else null. */
    private fun downloadedFile(packagename: String?): File? {
        val update = getUpdate(packagename) ?: return null
        // The file name is appended to the downloads path as is, with no separator added here; a
        // row with no nameApkFile gives null.
        val file = File(StaticResources.getPathDownloads(this) + (update.nameApkFile ?: return null))
        // All three must hold: the row is not downloading, its download is at progress 100, and
        // the file exists; progress 99 gives null.
        return if (update.downloading == 0 && downloadOf(update)?.progress == 100 && file.exists()) file else null
    }

    private fun download(app: App) {
        val update = getUpdate(app.packagename) ?: return
        // Marks this as a single-app run, then flags the row as downloading at 0 before queueing,
        // so the refresh shows it in progress.
        UptodownApp.setDownloadAll(false)
        update.downloading = 1
        update.progress = 0
        saveUpdate(update)
        GenerateQueueWorker.enqueue(this, app.packagename)
        refresh()
    }

    /** Stops the download if it runs, else drops it from the queue; its file is deleted. */
    private fun cancel(download: Download) {
        // A running download is stopped by its idPrograma; a queued one has its row deleted. In
        // both cases the file named by download.name is then deleted.
        if (DownloadApkWorker.isDownloading(download)) {
            DownloadApkWorker.cancelIfDownloading(download.idPrograma)
        } else {
            val db = DBManager.getInstance(this)
            db.abrir()
            db.deleteDownload(download)
            db.cerrar()
        }
        StaticResources.deleteApk(this, download.name)
    }

    private fun cancelDownload(update: Update) {
        // The row is reset to not downloading and progress 0 even when no download is found.
        downloadOf(update)?.let { cancel(it) }
        update.downloading = 0
        update.progress = 0
        saveUpdate(update)
    }

    private fun install(file: File) {
        UptodownCore(this).launchInstallation(file)
    }

    private fun showOptions(app: App) {
        selectedApp = app
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_update_options, null, false)
        view.findViewById<View>(R.id.tv_open_update).setOnClickListener(UpdatesOpenListener(this))
        view.findViewById<View>(R.id.tv_ignore_update).setOnClickListener(UpdatesOptionListener(this))
        view.findViewById<View>(R.id.tv_exclude_update).setOnClickListener(UpdatesOptionsListener(this))
        view.findViewById<View>(R.id.tv_backup_update).setOnClickListener(UpdatesTapListener(this))
        view.findViewById<View>(R.id.tv_delete_update).setOnClickListener(UpdatesDeleteListener(this))
        // The dialog is titled with the app's name, and every option view routes back into the
        // companion handlers.
        dialog = AlertDialog.Builder(this).setTitle(app.name).setView(view).create()
        dialog!!.show()
    }

    private fun showExcluded() {
        val excluded = ArrayList(StaticResources.loadAppsInstalled(this).filter { it.exclude == 1 })
        val builder = AlertDialog.Builder(this).setTitle(R.string.updates_excluded_apps)
        if (excluded.isEmpty()) builder.setMessage(R.string.updates_no_excluded)
        else builder.setItems(excluded.map { it.name }.toTypedArray(), UpdatesIncludeExcludedAppListener(excluded, this))
        dialog = builder.create()
        dialog!!.show()
    }

    override fun onRowClicked(position: Int) {
        // A position outside the list does nothing.
        updatesAdapter?.apps?.getOrNull(position)?.let { showOptions(it) }
    }

    /**
     * A long press opens the same options dialog.
     */
    override fun onRowLongClicked(position: Int) = onRowClicked(position)

    override fun onAppButtonClicked(position: Int) {
        // Runs the row button's action directly, with no view.
        updatesAdapter?.apps?.getOrNull(position)?.let { UpdatesAppActionClickListener(this, it).onClick(null) }
    }

    /** A recently updated app opens. */
    override fun onRowClicked(view: View, position: Int) {
        // A position outside the recent list returns before selectedApp is changed; otherwise the
        // app is opened through onOpenClick.
        selectedApp = recentAdapter?.datos?.getOrNull(position) ?: return
        onOpenClick(this, view)
    }

    override fun onRowLongClicked(view: View, position: Int) {}

    /**
     * These Runnables touch views, so they must run on the main thread.
     */
    inner class LoadAppsRunnable : Runnable {
        override fun run() = refresh()
    }

    inner class UpdateRootInstalling(val packagename: String, val resultCode: Int) : Runnable {
        override fun run() = refresh()
    }

    inner class ExecuteIniTracking : Runnable {
        override fun run() {
            // Shows the checking text while an update check runs.
            tvChecking?.visibility = View.VISIBLE
        }
    }

    inner class ExecuteEndTracking : Runnable {
        override fun run() {
            tvChecking?.visibility = View.GONE
            // Hides the checking text, then reloads so rows stored by the check appear.
            refresh()
        }
    }

    /** A download result (DownloadApkReceiver) for an app with a stored update: its row follows it. */
    inner class UpdateAdapter(private val resultCode: Int, private val download: Download?) : Runnable {
        override fun run() {
            // Nothing happens without a download or without a stored Update for its package.
            val update = getUpdate(download?.packagename ?: return) ?: return
            // Start and progress set downloading 1 and copy the progress; finished sets 0 and 100;
            // failed or cancelled set 0 and 0. For example, progress 42 is saved as downloading 1,
            // progress 42.
            when (resultCode) {
                DownloadApkWorker.RC_DOWNLOAD_START, DownloadApkWorker.RC_DOWNLOAD_PROGRESS_UPDATE -> {
                    update.downloading = 1
                    update.progress = download.progress
                }
                DownloadApkWorker.RC_DOWNLOAD_FINISHED -> {
                    update.downloading = 0
                    update.progress = 100
                }
                DownloadApkWorker.RC_DOWNLOAD_FAILED, DownloadApkWorker.RC_DOWNLOAD_CANCELLED -> {
                    update.downloading = 0
                    update.progress = 0
                }
                else -> return
            }
            // Each handled code saves the row and reloads the whole list, progress ticks included.
            saveUpdate(update)
            refresh()
        }
    }

    companion object {
        private const val GENERATE_QUEUE_TAG = "GenerateQueueWorker"
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

        /** The row's button: install a downloaded update, cancel a running download, else download. */
        @JvmStatic
        fun onAppActionClick(updates: Updates, app: App, view: View?) {
            val update = updates.getUpdate(app.packagename) ?: return
            // Order matters: a finished file wins even if the row is still flagged. The second
            // branch holds when the row is flagged and DownloadApkWorker work is pending, or the
            // update-download worker runs with this package queued, since && binds tighter than
            // ||.
            when {
                updates.downloadedFile(app.packagename) != null -> UpdatesAppClickListener(updates, app).onClick(view)
                update.downloading == 1 && UptodownApp.isWorkRunningOrEnqueued(DownloadApkWorker.TAG) ||
                    UptodownApp.isDownloadUpdatesWorkerRunning() && UptodownApp.isInUpdatesQueue(app.packagename!!) -> {
                    updates.cancelDownload(update)
                    updates.refresh()
                }
                else -> updates.download(app)
            }
        }

        @JvmStatic
        fun onInstallAppClick(updates: Updates, app: App, view: View?) {
            // Does nothing unless a finished file exists.
            updates.downloadedFile(app.packagename)?.let { updates.install(it) }
        }

        @JvmStatic
        fun compareByName(a: App, b: App): Int {
            // Null names sort after non-null ones and two nulls are equal; "apple" against
            // "Banana" is negative, since case is ignored.
            val nameA = a.name ?: return if (b.name == null) 0 else 1
            return nameA.compareTo(b.name ?: return -1, ignoreCase = true)
        }

        /** The latest updated first. */
        @JvmStatic
        fun compareByVersion(a: App, b: App): Int = b.lastUpdateTime.compareTo(a.lastUpdateTime)

        /** The empty message: check for updates again. */
        @JvmStatic
        fun onUpdateClick(updates: Updates, view: View?) {
            UptodownApp.startTracking()
        }

        @JvmStatic
        fun onToolbarBackClick(updates: Updates, view: View?) = updates.finish()

        /** "Download all" queues every update; "Install all" asks first. */
        @JvmStatic
        fun onUpdateAllClick(updates: Updates, view: View?) {
            // The adapter decides which label the header shows; download-all flags the run as a
            // batch and enqueues queue building with no package, unlike download(app).
            if (updates.updatesAdapter?.isInstallAll() == true) {
                updates.dialog = AlertDialog.Builder(updates).setMessage(R.string.updates_install_all_confirm)
                    .setPositiveButton(android.R.string.ok, UpdatesDialogListener(updates))
                    .setNegativeButton(android.R.string.cancel, null).create()
                updates.dialog!!.show()
            } else {
                UptodownApp.setDownloadAll(true)
                GenerateQueueWorker.enqueue(updates, null)
                updates.refresh()
            }
        }

        @JvmStatic
        fun onCancelAllClick(updates: Updates, view: View?) {
            // Nothing is cancelled until the confirmation's positive button is pressed.
            updates.dialog = AlertDialog.Builder(updates).setMessage(R.string.updates_cancel_all_confirm)
                .setPositiveButton(android.R.string.ok, UpdatesDialogClickListener(updates))
                .setNegativeButton(android.R.string.cancel, null).create()
            updates.dialog!!.show()
        }

        /** Cancel all confirmed: the queue is emptied and every update download stopped. */
        @JvmStatic
        fun onDialogButtonClick(updates: Updates, dialog: DialogInterface, which: Int) {
            // Order: the batch flag and queue-building work are cleared first, then every
            // unfinished queued download is cancelled, then any row still flagged downloading is
            // reset.
            UptodownApp.setDownloadAll(false)
            WorkManager.getInstance(updates).cancelAllWorkByTag(GENERATE_QUEUE_TAG)
            updates.queuedDownloads().forEach { updates.cancel(it) }
            for (app in updates.updatesAdapter?.apps ?: ArrayList()) {
                val update = updates.getUpdate(app.packagename) ?: continue
                if (update.downloading == 1) updates.cancelDownload(update)
            }
            dialog.dismiss()
            updates.refresh()
        }

        /** Install all confirmed: each downloaded update goes to the installer. */
        @JvmStatic
        fun onUpdateDialogClick(updates: Updates, dialog: DialogInterface, which: Int) {
            // Each finished file is sent to the installer in turn, without waiting for one to end.
            for (app in updates.updatesAdapter?.apps ?: ArrayList()) updates.downloadedFile(app.packagename)?.let { updates.install(it) }
            dialog.dismiss()
        }

        /** An excluded app chosen in the list is included in the updates again. */
        @JvmStatic
        fun onItemsDialogClick(items: ArrayList<*>, updates: Updates, dialog: DialogInterface, which: Int) {
            // which indexes the list the dialog was built from, so items must hold App objects.
            val app = items[which] as App
            app.exclude = 0
            val db = DBManager.getInstance(updates)
            db.abrir()
            db.setExcludedByUser(app)
            db.cerrar()
            dialog.dismiss()
            // Starts a new check instead of a plain refresh.
            UptodownApp.startTracking()
        }

        /** Deletes the downloaded file of the chosen update. */
        @JvmStatic
        fun onDeleteClick(updates: Updates, view: View?) {
            // cancelDownload handles the download row; deleteApk then removes the file named in
            // the Update row.
            val update = updates.getUpdate(updates.selectedApp?.packagename)
            if (update != null) {
                updates.cancelDownload(update)
                StaticResources.deleteApk(updates, update.nameApkFile)
            }
            updates.dialog?.dismiss()
            updates.refresh()
        }

        @JvmStatic
        fun onMenuClick(updates: Updates, view: View?) {
            // Opens the toolbar's overflow menu.
            updates.toolbar?.showOverflowMenu()
        }

        /** Launches the chosen app. */
        @JvmStatic
        fun onOpenClick(updates: Updates, view: View?) {
            updates.dialog?.dismiss()
            // When the package has no launch intent nothing opens, though the dialog is already
            // dismissed.
            val intent = updates.packageManager.getLaunchIntentForPackage(updates.selectedApp?.packagename ?: return) ?: return
            updates.startActivity(intent)
        }

        /** Ignores the chosen update's version: its row goes until a newer version is found. */
        @JvmStatic
        fun onOptionClick(updates: Updates, view: View?) {
            // The download is cancelled first; without a current dialog the handler stops there.
            val update = updates.getUpdate(updates.selectedApp?.packagename) ?: return
            updates.cancelDownload(update)
            BaseActivity.dispatchIgnoreUpdate(update, updates, updates.dialog ?: return, DialogInterface.BUTTON_POSITIVE)
        }

        /** Excludes the chosen app from the updates: it is no longer checked nor listed. */
        @JvmStatic
        fun onOptionsClick(updates: Updates, view: View?) {
            // Any download is cancelled, then exclude 1 is stored, which drops the app at the next
            // loadUpdates.
            val app = updates.selectedApp ?: return
            updates.getUpdate(app.packagename)?.let { updates.cancelDownload(it) }
            app.exclude = 1
            val db = DBManager.getInstance(updates)
            db.abrir()
            db.setExcludedByUser(app)
            db.cerrar()
            updates.dialog?.dismiss()
            updates.refresh()
        }

        /** Backs up the chosen app, off the main thread, with the loading overlay. */
        @JvmStatic
        fun onTapClick(updates: Updates, view: View?) {
            val app = updates.selectedApp ?: return
            updates.dialog?.dismiss()
            // The backup runs on a plain thread; overlay changes go through UpdatesBackupListener.
            Thread { BackupAppUtil(UpdatesBackupListener(updates)).backupApp(updates, app) }.start()
        }

        /** The recently updated apps' title folds or unfolds their list. */
        @JvmStatic
        fun onViewClick(updates: Updates, view: View?) {
            val list = updates.rvRecent ?: return
            // Only the list is toggled; the title stays visible.
            list.visibility = if (list.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        /** Taps on the loading overlay go nowhere. */
        @JvmStatic
        fun onDismissClick(view: View?) {}

        @JvmStatic
        fun onMenuItemSelected(updates: Updates, item: MenuItem): Boolean {
            // Handled items return true; any other item returns false so default handling goes on.
            when (item.itemId) {
                R.id.action_check_updates -> UptodownApp.startTracking()
                R.id.action_excluded_updates -> updates.showExcluded()
                else -> return false
            }
            return true
        }
    }
}
