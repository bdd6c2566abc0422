/*
 * Builds the installed-apps screen and routes its actions through static handlers in the companion
 * object, which small listener and runnable classes call with the activity they captured. A reload
 * shows the loading overlay and hands off to a background thread. loadApps fills apps and
 * systemApps there, then refreshAppsView binds them on the main thread and starts syncApps on
 * another thread, whose answer is stored in positives and pushed to the adapter. Row taps open
 * showAppDialog, whose rows each hold a listener for one App, and most handlers first dismiss the
 * dialog kept in the dialog field. The activity's fields are written by background threads and
 * read on the main thread.
 */
package com.velvavik.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.debug.InfoApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.adapters.MyAppsAdapter
import com.velvavik.adapters.PositiveAppsAdapter
import com.velvavik.asyncTasks.AsyncTaskGetProgramByPackagename
import com.velvavik.asyncTasks.AsyncTaskShareApp
import com.velvavik.core.UptodownCore
import com.velvavik.listener.AppClickListener
import com.velvavik.listener.AsyncTaskGetProgramByPackagenameListener
import com.velvavik.listener.BackupListener
import com.velvavik.listener.UpdateClickListener
import com.velvavik.listener.UptodownProtectListener
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.Positive
import com.velvavik.util.BackupAppUtil
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.workers.GenerateQueueWorker
import java.io.File
import java.util.Collections

/**
 * The installed apps: the protect card, the user's apps (outdated ones with their update button)
 * and, when the settings show them, a section of system apps. A row opens the app's actions.
 * The list is loaded off the main thread on every resume, after an update check (tracking) and
 * when a package is added, removed or replaced.
 */
class MyApps : BaseActivity(), AppClickListener, UpdateClickListener, UptodownProtectListener,
    BackupListener, AsyncTaskGetProgramByPackagenameListener {
    /**
     * The user's apps as last loaded; loadApps replaces the list and the sort menu reorders it in
     * place.
     */
    private var apps = ArrayList<App>()
    /**
     * Null when the settings hide system apps, even though loadApps still collects them.
     */
    private var systemApps: ArrayList<App>? = null
    /**
     * The flagged apps from the last protect check that got an answer; null until then.
     */
    private var positives: ArrayList<Positive>? = null
    /**
     * Built on the first refreshAppsView; until then row lookups and adapter refreshes do nothing.
     */
    private var adapter: MyAppsAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var loadingView: View? = null
    private var tvChecking: TextView? = null
    /**
     * The dialog shown last, which dismissDialog closes; each new dialog overwrites it.
     */
    private var dialog: AlertDialog? = null
    // 0 by status (outdated first), 1 by name, 2 by size.
    private var sortBy = SORT_STATUS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_apps)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_my_apps)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left_color_adaptable)
        toolbar.setNavigationOnClickListener(MyAppsViewListener(this))
        toolbar.inflateMenu(R.menu.menu_my_apps)
        toolbar.setOnMenuItemClickListener(MyAppsMenuItemClickListener(this))
        findViewById<TextView>(R.id.tv_title_my_apps).typeface = UptodownApp.tfRobotoLight
        tvChecking = findViewById(R.id.tv_checking_my_apps)
        recyclerView = findViewById(R.id.recyclerview_my_apps)
        recyclerView!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        loadingView = findViewById(R.id.rl_loading_my_apps)
        // A view with a click listener consumes taps, so while the overlay is visible the list
        // under it can't be touched.
        loadingView!!.setOnClickListener(MyAppsOverlayClickListener.INSTANCE)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up packages installed or removed while the screen was in
        // the background.
        reloadApps(this)
    }

    /**
     * Null for a position outside the adapter's data or for an item that is not an App, so taps on
     * such rows do nothing.
     */
    private fun appAt(position: Int): App? = adapter?.data?.getOrNull(position) as? App

    override fun onRowClicked(view: View, position: Int) {
        appAt(position)?.let { MyAppsAppClickListener(this, it).onClick(view) }
    }

    override fun onRowLongClicked(view: View, position: Int) {
        onRowClicked(view, position)
    }

    override fun onRowClicked(position: Int) {
        // This variant gets no view, so the list itself is passed as the clicked view.
        appAt(position)?.let { MyAppsAppClickListener(this, it).onClick(recyclerView) }
    }

    override fun onRowLongClicked(position: Int) {
        onRowClicked(position)
    }

    override fun onAppButtonClicked(position: Int) {
        appAt(position)?.let { MyAppsUpdateClickListener(this, it).onClick(recyclerView) }
    }

    /** The apps the server flagged, each with its detections; a tap opens that app's actions. */
    override fun onProtectClicked() {
        // Nothing to show until a protect check has answered.
        val found = positives ?: return
        // Apps of both lists whose hash equals one of the answers, compared ignoring case; with
        // system apps hidden only the user's apps are searched.
        val flagged = ArrayList((apps + (systemApps ?: emptyList())).filter { app ->
            found.any { it.sha256.equals(app.sha256, ignoreCase = true) }
        })
        // No listed app matches, so no dialog opens.
        if (flagged.isEmpty()) return
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        val protectDialog = AlertDialog.Builder(this).setTitle(R.string.protect_title).setView(list)
            .setNegativeButton(android.R.string.cancel, MyAppsCommonsDialogClickListener.INSTANCE).create()
        // The tapped position indexes into flagged; onAppSelected dismisses the protect dialog
        // before opening that app's actions.
        list.adapter = PositiveAppsAdapter(flagged, found, this, object : AppClickListener {
            override fun onRowClicked(view: View, position: Int) =
                MyAppsFlaggedAppSelectedListener(flagged, this@MyApps).onClick(protectDialog, position)

            override fun onRowLongClicked(view: View, position: Int) = onRowClicked(view, position)
        })
        dialog = protectDialog
        protectDialog.show()
    }

    /** The actions an installed app offers; those that don't apply to it are left out. */
    fun showAppDialog(app: App) {
        // A dialog is not shown on an activity that is finishing, so the call is dropped.
        if (isFinishing) return
        val view = LayoutInflater.from(this).inflate(R.layout.my_apps_dialog, null, false)
        val title = view.findViewById<TextView>(R.id.tv_title_my_apps_dialog)
        title.text = app.name
        title.typeface = UptodownApp.tfRobotoBold
        // Tapping the title goes through onAppIconClick to the app's details page.
        title.setOnClickListener(MyAppsTitleClickListener(this, app))
        // True when the app is this app itself, which gets no Open or Uninstall row.
        val self = packageName.equals(app.packagename, ignoreCase = true)
        row(view, R.id.tv_details_my_apps, true, MyAppsDetailsClickListener(this, app))
        row(view, R.id.tv_open_my_apps, !self, MyAppsOpenClickListener(this, app))
        // System apps also lose Uninstall; Info appears only in debug mode.
        row(view, R.id.tv_uninstall_my_apps, !self && !app.isSystemApp, MyAppsUninstallClickListener(this, app))
        row(view, R.id.tv_share_my_apps, true, MyAppsShareClickListener(app, this))
        row(view, R.id.tv_info_my_apps, StaticResources.isDebugMode(), MyAppsInfoClickListener(app, this))
        // exclude 0 means the app is still checked for updates, so the row offers Exclude; any
        // other value offers Include.
        row(view, R.id.tv_exclude_my_apps, true, MyAppsExcludeClickListener(this, app))
            .setText(if (app.exclude == 0) R.string.exclude else R.string.include)
        // Example: an outdated app whose downloaded APK exists gets the update row wired to
        // MyAppsInstallListener with the update text; an outdated app without one gets it wired to
        // MyAppsUpdateClickListener; an up-to-date app gets no update row.
        val update = if (app.status == App.Status.OUTDATED) updateFileOf(app) else null
        if (update != null && update.exists()) {
            row(view, R.id.tv_update_my_apps, true, MyAppsInstallListener(this, app)).setText(R.string.updates_button_update_app)
        } else {
            row(view, R.id.tv_update_my_apps, app.status == App.Status.OUTDATED, MyAppsUpdateClickListener(this, app))
        }
        row(view, R.id.tv_backup_my_apps, true, MyAppsBackupClickListener(app, this))
        dialog = AlertDialog.Builder(this).setView(view).create()
        dialog!!.show()
    }

    /**
     * Styles, shows or hides, and wires one action row, returning it so the caller can change its
     * text.
     */
    private fun row(view: View, id: Int, shown: Boolean, listener: View.OnClickListener): TextView {
        val tv = view.findViewById<TextView>(id)
        tv.typeface = UptodownApp.tfRobotoLight
        tv.visibility = if (shown) View.VISIBLE else View.GONE
        tv.setOnClickListener(listener)
        return tv
    }

    /** The downloaded APK of the app's stored update, or null when it has none. */
    private fun updateFileOf(app: App): File? {
        // The database is opened only for this lookup and closed right after.
        val db = DBManager.getInstance(this)
        db.abrir()
        val update = db.getUpdate(app.packagename)
        db.cerrar()
        // No stored update, or one without a file name, yields null.
        val name = update?.nameApkFile ?: return null
        // The name is appended to the downloads path as it is, so a name "x.apk" gives that path
        // followed by "x.apk"; the file may not exist, which showAppDialog checks.
        return File(StaticResources.getPathDownloads(this) + name)
    }

    private fun dismissDialog() {
        // Any exception from dismissing is printed and swallowed, so the action that follows still
        // runs.
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showMessage(message: String, listener: DialogInterface.OnClickListener) {
        if (isFinishing) return
        // The message dialog replaces the one in dialog, so dismissDialog would close this one.
        dialog = AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).create()
        dialog!!.show()
    }

    override fun onAppInfoReceived(appInfo: AppInfo?) {
        // A null result means no program was found for the package; nothing opens then.
        if (appInfo == null || isFinishing) return
        val intent = Intent(this, AppDetailActivity::class.java)
        // The detail screen gets the server's program id under the key idPrograma.
        intent.putExtra("idPrograma", appInfo.idPrograma)
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    override fun backupStarted() {
        // The backup runs on a thread started in onAppBackupClick, so view changes are posted to
        // the main thread.
        runOnUiThread { loadingView?.visibility = View.VISIBLE }
    }

    /**
     * Zipping and progress steps are not shown; the overlay stays up until the backup ends.
     */
    override fun zipping() {}

    override fun updateProgress(progress: Int) {}

    override fun backupFinished(zipPath: String) {
        runOnUiThread {
            loadingView?.visibility = View.GONE
            // The message shows the path of the finished zip file.
            showMessage(getString(R.string.backup_finished_my_apps, zipPath), MyAppsDialogClickListener(this))
        }
    }

    override fun backupFailed(appName: String?) {
        runOnUiThread {
            loadingView?.visibility = View.GONE
            // A failed backup shows the generic error message and hides the overlay.
            showMessage(getString(R.string.error_generico), MyAppsDialogListener.instance)
        }
    }

    override fun notEnoughSpace() {
        runOnUiThread {
            loadingView?.visibility = View.GONE
            showMessage(getString(R.string.backup_no_space_my_apps), MyAppsDialogListener.instance)
        }
    }

    inner class LoadAppsRunnable : Runnable {
        override fun run() {
            // Reloads the whole list when run.
            MyAppsReloadRunnable(this@MyApps).run()
        }
    }

    /** A root install of the package started or ended: its row shows the change. */
    inner class UpdateRootInstalling(val packagename: String, val resultCode: Int) : Runnable {
        override fun run() {
            // refreshAppByName decides between a full reload and a redraw.
            MyAppsRefreshRunnable(this@MyApps, packagename).run()
        }
    }

    inner class ExecuteIniTracking : Runnable {
        override fun run() {
            // Shows the checking line while an update check runs.
            MyAppsTextTask(this@MyApps, getString(R.string.checking_updates_my_apps)).run()
        }
    }

    inner class ExecuteEndTracking : Runnable {
        override fun run() {
            // Hides the checking line, then reloads so the list shows statuses after the check.
            MyAppsTextTask(this@MyApps, null).run()
            MyAppsReloadRunnable(this@MyApps).run()
        }
    }

    companion object {
        /**
         * Values of sortBy; any value other than name or size sorts by status.
         */
        private const val SORT_STATUS = 0
        private const val SORT_NAME = 1
        private const val SORT_SIZE = 2

        @JvmStatic
        fun reloadApps(myApps: MyApps) {
            // The overlay stays up until refreshAppsView hides it after the load.
            myApps.loadingView?.visibility = View.VISIBLE
            // The load runs on its own thread; MyAppsTaskRunnable is handed the activity.
            Thread(MyAppsTaskRunnable(myApps)).start()
        }

        /**
         * Off the main thread: the installed apps (statuses from the stored updates), this app and
         * the user's apps apart from the system apps, disabled apps left out, each list sorted.
         */
        @JvmStatic
        fun loadApps(myApps: MyApps) {
            try {
                val user = ArrayList<App>()
                val system = ArrayList<App>()
                // Example: this app, a disabled app A, a system app B and a user app C give user
                // [this app, C] and system [B].
                for (app in StaticResources.loadAppsInstalled(myApps)) {
                    // This app always goes with the user's apps, even when it is a system app or
                    // disabled.
                    if (myApps.packageName.equals(app.packagename, ignoreCase = true)) {
                        user.add(app)
                    } else if (!StaticResources.isAppDisabled(myApps, app.packagename)) {
                        if (app.isSystemApp) system.add(app) else user.add(app)
                    }
                }
                // The user's apps follow sortBy; system apps always use MyAppsSortComparator.
                myApps.sortApps(user)
                Collections.sort(system, MyAppsSortComparator.instance)
                myApps.apps = user
                // With the setting off, the collected system apps are dropped and systemApps
                // becomes null.
                myApps.systemApps = if (SettingsPreferences.isShowSystemAppsChecked(myApps)) system else null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Posted whatever happened above, so the overlay is always hidden again.
            myApps.runOnUiThread(MyAppsRefreshViewRunnable(myApps))
        }

        @JvmStatic
        fun refreshAppsView(myApps: MyApps) {
            val adapter = myApps.adapter
            if (adapter == null) {
                // The activity serves as all four listener arguments.
                myApps.adapter = MyAppsAdapter(myApps.apps, myApps.systemApps, myApps, myApps, myApps, myApps)
                myApps.recyclerView?.adapter = myApps.adapter
            } else {
                // Later loads reuse the adapter and hand it the new lists.
                adapter.setData(myApps.apps, myApps.systemApps)
            }
            myApps.loadingView?.visibility = View.GONE
            // Every bind starts a fresh protect check in the background.
            Thread(MyAppsSyncRunnable(myApps)).start()
        }

        /**
         * The protect check, off the main thread: the SHA-256 of each listed app's APK goes to the
         * server, which answers those it flags.
         */
        @JvmStatic
        fun syncApps(myApps: MyApps) {
            try {
                // Only listed apps are checked, so hidden system apps are not sent.
                val listed = myApps.apps + (myApps.systemApps ?: emptyList())
                for (app in listed) {
                    // A hash is computed once and kept on its App; a null package name throws and
                    // ends the whole check in the catch below.
                    if (app.sha256 == null) app.sha256 = MyAppsUpdatesCommons.installedSha256(myApps, app.packagename!!)
                }
                // mapNotNull drops apps whose hash stayed null.
                val found = MyAppsUpdatesCommons.flaggedPositives(myApps, listed.mapNotNull { it.sha256 })
                // A null answer keeps the earlier positives and redraws nothing; any other answer,
                // an empty one included, replaces them.
                if (found != null) {
                    myApps.positives = ArrayList(found)
                    // The adapter is touched only on the main thread, so the redraw is posted
                    // there.
                    myApps.runOnUiThread(MyAppsRefreshAllRunnable(myApps))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun refreshMyApps(myApps: MyApps) {
            // Passes the latest answer to the adapter; with no adapter yet nothing is drawn, and
            // positives still holds it for onProtectClicked.
            myApps.adapter?.setPositives(myApps.positives)
        }

        /** A root install ended (no package installing any more) reloads, else redraws the rows. */
        @JvmStatic
        fun refreshAppByName(myApps: MyApps, packagename: String) {
            // No package is being installed any more, so the whole list is loaded again to show
            // the result.
            if (StaticResources.rootPackagenameInstalling == null) {
                reloadApps(myApps)
            } else {
                myApps.adapter?.notifyDataSetChanged()
            }
        }

        @JvmStatic
        fun openAppByName(myApps: MyApps, packagename: String?) {
            // A null package name, or a package without a launch intent, does nothing.
            val intent = packagename?.let { myApps.packageManager.getLaunchIntentForPackage(it) } ?: return
            myApps.startActivity(intent)
        }

        /** The "checking for updates" line under the toolbar; null hides it. */
        @JvmStatic
        fun applyText(myApps: MyApps, text: String?) {
            myApps.tvChecking?.text = text
            // An empty text hides the line as null does.
            myApps.tvChecking?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        /** Sorts the user's apps in place by the chosen order; by status keeps names in order. */
        private fun MyApps.sortApps(list: ArrayList<App>) {
            // sortBy is read from the receiver, so each screen's own choice applies.
            when (sortBy) {
                SORT_SIZE -> Collections.sort(list, MyAppsSizeComparator.instance)
                SORT_NAME -> Collections.sort(list, MyAppsNameComparator.instance)
                else -> {
                    // Collections.sort is stable, so sorting by name first and then by status
                    // leaves each status group in name order.
                    Collections.sort(list, MyAppsNameComparator.instance)
                    Collections.sort(list, MyAppsAppComparator.instance)
                }
            }
        }

        @JvmStatic
        fun onToolbarMenuItemClick(myApps: MyApps, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_sort_name_my_apps -> myApps.sortBy = SORT_NAME
                R.id.action_sort_size_my_apps -> myApps.sortBy = SORT_SIZE
                R.id.action_sort_status_my_apps -> myApps.sortBy = SORT_STATUS
                R.id.action_check_updates_my_apps -> {
                    // Starting a check neither resorts nor redraws the list here.
                    UptodownApp.startTracking()
                    return true
                }
                else -> return false
            }
            // Only the user's list is resorted in place; system apps keep their order.
            myApps.sortApps(myApps.apps)
            myApps.adapter?.setData(myApps.apps, myApps.systemApps)
            return true
        }

        @JvmStatic
        fun onViewClick(myApps: MyApps, view: View?) {
            myApps.finish()
        }

        /** Clicks on the loading overlay are swallowed. */
        @JvmStatic
        fun onOverlayClick(view: View?) {
        }

        @JvmStatic
        fun onAppItemClick(myApps: MyApps, app: App, view: View?) {
            myApps.showAppDialog(app)
        }

        @JvmStatic
        fun onAppIconClick(myApps: MyApps, app: App, view: View?) {
            onAppDetailsClick(myApps, app, view)
        }

        /** The app's detail, found on the server by its package name. */
        @JvmStatic
        fun onAppDetailsClick(myApps: MyApps, app: App, view: View?) {
            // The dialog goes first; MyApps is also the listener, so the answer arrives in
            // onAppInfoReceived.
            myApps.dismissDialog()
            AsyncTaskGetProgramByPackagename(myApps, app.packagename, myApps).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        @JvmStatic
        fun onAppOpenClick(myApps: MyApps, app: App, view: View?) {
            myApps.dismissDialog()
            MyAppsStartRunnable(myApps, app.packagename).run()
        }

        @JvmStatic
        fun onAppUninstallClick(myApps: MyApps, app: App, view: View?) {
            myApps.dismissDialog()
            // A null package name does nothing.
            app.packagename?.let { UptodownCore(myApps).launchUninstall(it) }
        }

        @JvmStatic
        fun onAppShareClick(app: App, myApps: MyApps, view: View?) {
            myApps.dismissDialog()
            AsyncTaskShareApp(myApps, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        @JvmStatic
        fun onAppInfoClick(app: App, myApps: MyApps, view: View?) {
            myApps.dismissDialog()
            val intent = Intent(myApps, InfoApp::class.java)
            // The package name travels under the key AppIndex.
            intent.putExtra("AppIndex", app.packagename)
            myApps.startActivity(intent)
        }

        /**
         * Excluding stores the choice, drops the app's pending update, its downloaded APK and its row waiting in the queue;
         * including only stores it (the next update check looks at the app again).
         */
        @JvmStatic
        fun onAppExcludeClick(myApps: MyApps, app: App, view: View?) {
            myApps.dismissDialog()
            val db = DBManager.getInstance(myApps)
            db.abrir()
            // 0 means the app is included, so this branch excludes it.
            if (app.exclude == 0) {
                app.exclude = 1
                // Marked up to date so its row no longer counts as outdated.
                app.status = App.Status.UPDATED
                // The APK name comes from the stored update, which is why this runs before
                // borrarUpdate removes that update.
                db.getUpdate(app.packagename)?.nameApkFile?.let {
                    StaticResources.deleteApk(myApps, it)
                    StaticResources.deleteApkUpdate(myApps, it)
                    db.deleteDownloadByApkName(it)
                }
                db.getQueuedDownload(app.packagename)?.let { db.deleteDownload(it) }
                db.borrarUpdate(app.packagename)
            } else {
                app.exclude = 0
            }
            // Stores the new exclude value for both branches before the database is closed.
            db.setExcludedByUser(app)
            db.cerrar()
            // The reload rebuilds the rows with the new state.
            reloadApps(myApps)
        }

        /** Queues the download of the app's update (GenerateQueueWorker, then DownloadApkWorker). */
        @JvmStatic
        fun onAppUpdateClick(myApps: MyApps, app: App, view: View?) {
            myApps.dismissDialog()
            GenerateQueueWorker.enqueue(myApps, app.packagename)
        }

        /** Installs the update already downloaded. */
        @JvmStatic
        fun onInstallClick(myApps: MyApps, app: App, view: View?) {
            myApps.dismissDialog()
            // Without a stored update file name nothing happens; whether the file exists was
            // checked when the row was built.
            val file = myApps.updateFileOf(app) ?: return
            // The package name is recorded on the activity before the installer starts.
            myApps.packageNameToDeleteFromDataBase = app.packagename
            UptodownCore(myApps).launchInstallation(file)
        }

        @JvmStatic
        fun onAppBackupClick(app: App, myApps: MyApps, view: View?) {
            myApps.dismissDialog()
            // The backup runs on its own thread; the backup callbacks above post their view work
            // back.
            Thread { BackupAppUtil(myApps).backupApp(myApps, app) }.start()
        }

        @JvmStatic
        fun onAppSelected(list: ArrayList<*>, myApps: MyApps, dialog: DialogInterface, which: Int) {
            // which may be past the list or a negative button constant such as -2; getOrNull then
            // gives null and only the dismiss happens.
            dialog.dismiss()
            (list.getOrNull(which) as? App)?.let { myApps.showAppDialog(it) }
        }

        @JvmStatic
        fun onDialogButtonClick(myApps: MyApps, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        @JvmStatic
        fun onDialogClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        /** Apps without a name go last; names compare ignoring case. */
        @JvmStatic
        fun compareAppsByName(app1: App, app2: App): Int {
            // Example: a null name against "Maps" gives 1, so the unnamed app sorts after; two
            // null names give 0.
            if (app1.name == null) return if (app2.name == null) 0 else 1
            if (app2.name == null) return -1
            // "maps" and "Maps" compare equal.
            return app1.name!!.compareTo(app2.name!!, ignoreCase = true)
        }

        /** The biggest first. */
        @JvmStatic
        fun compareAppsBySize(app1: App, app2: App): Int = app2.size.compareTo(app1.size)

        /** Outdated before up to date (App.Status order). */
        @JvmStatic
        fun compareApps(app1: App, app2: App): Int = app1.status.compareTo(app2.status)

        /** By status, then by name. */
        @JvmStatic
        fun compareAppsForSort(app1: App, app2: App): Int {
            // Enum values compare by declaration order; ties fall to the name order, so nameless
            // apps go last within a status.
            val byStatus = compareApps(app1, app2)
            return if (byStatus != 0) byStatus else compareAppsByName(app1, app2)
        }
    }
}
