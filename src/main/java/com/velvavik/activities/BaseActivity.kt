/*
 * Supplies the shared base activity whose subclasses inherit language setup, analytics, dialogs
 * and a floating download queue. Each activity adds itself to StaticResources.activity_stack in
 * onCreate and removes itself in onDestroy. The stack size decides when package and connectivity
 * receivers are registered (first activity) and unregistered (last activity), and the first
 * creation also starts a background cleanup of download rows and update APKs. The floating queue
 * is bound by initViewsFloatingDownloadProgress and reloaded from DBManager on each resume, with
 * the read on an IO coroutine and drawing on the main thread; updateStatusFloatingDownloadView
 * updates it from status codes. onActivityResult handles install and uninstall results, and the
 * companion's static dispatch methods act as click and dialog callbacks.
 */
package com.velvavik.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.activities.CoreBaseActivity
import com.velvavik.core.utils.Const
import com.velvavik.models.DeviceInfo
import com.velvavik.models.Download
import com.velvavik.models.Update
import com.velvavik.receivers.AppInstalledReceiver
import com.velvavik.receivers.AppRemovedReceiver
import com.velvavik.receivers.AppUpdatedReceiver
import com.velvavik.receivers.MyAppUpdatedReceiver
import com.velvavik.receivers.NetworkChangeReceiver
import com.velvavik.util.ContextWrapper
import com.velvavik.util.DBManager
import com.velvavik.util.NotificationManager
import com.velvavik.util.StaticResources
import com.velvavik.views.CircleTransform
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onCreate casts the application to UptodownApp, and onResume and onPause call it through app!!,
 * so both rely on onCreate having run first.
 */
@SuppressLint("Registered")
open class BaseActivity : CoreBaseActivity() {
    private var app: UptodownApp? = null
    /**
     * Stays null when the analytics setting is off; every logEvent call below uses ?., so events
     * are silently dropped in that case.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * True only between onResume and onPause; dispatchIgnoreUpdate refreshes the top activity only
     * while this flag is set.
     */
    var active = false
    /**
     * Holds the single tracked dialog; createAlertDialogError and showInstallFailedDialog dismiss
     * it before replacing it, so at most one of their dialogs is shown at a time.
     */
    private var alertDialog2: AlertDialog? = null

    /**
     * The floating-queue views are nullable because findViewById returns null when a subclass
     * layout lacks them, and every use below checks or uses ?. first.
     */
    private var currentDownloadLayout: RelativeLayout? = null
    private var currentDownloadIcon: ImageView? = null
    private var currentDownloadProgress: ProgressBar? = null

    private var queueFirstLayout: RelativeLayout? = null
    private var queueFirstIcon: ImageView? = null

    private var queueSecondLayout: RelativeLayout? = null
    private var queueSecondIcon: ImageView? = null

    private var moreLayout: RelativeLayout? = null
    private var floatingQueueLayout: RelativeLayout? = null
    /**
     * Id of the download whose icon is currently loaded, or -1 for none; comparing it with
     * download.id lets progress ticks skip reloading the icon and listener.
     */
    private var currentDownloadId = -1
    private var lastClickTime: Long = 0
    /**
     * Public and read in onActivityResult, which uses it to find the update and app rows to remove
     * after an install result; it is cleared only after a successful install.
     */
    var packageNameToDeleteFromDataBase: String? = null
    var packagenameToInstall: String? = null

    /**
     * Wraps the base context with the saved language's Locale before any resources load, so
     * strings come out in that language; the !! make a null context or language a precondition.
     */
    override fun attachBaseContext(context: Context?) {
        val language = SettingsPreferences.getLanguage(context!!)
        val locale = Locale(language!!)
        super.attachBaseContext(ContextWrapper.wrap(context, locale))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as UptodownApp
        if (SettingsPreferences.isAnalyticsAllowed(this)) firebaseAnalytics =
            FirebaseAnalytics.getInstance(this)
        // The stack is shared by all BaseActivity instances, so a size of 1 right after adding
        // means this is the only live activity.
        StaticResources.activity_stack.add(this)
        if (StaticResources.activity_stack.size == 1) {
            registerInstallReceiver()
            registerUpdatedReceiver()
            registerRemovedReceiver()
            registerMyAppUpdatedReceiver()
            registerNetworkReceiver()
            // THREAD_POOL_EXECUTOR runs the cleanup in parallel instead of on AsyncTask's default
            // serial executor.
            CleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Only when the last activity is destroyed are the shared receivers unregistered and their
     * fields nulled, which lets the next first activity register fresh ones.
     */
    override fun onDestroy() {
        StaticResources.activity_stack.remove(this)
        if (StaticResources.activity_stack.size == 0) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch covers the whole block, so receivers after the one that throws
            // are not reached.
            try {
                appInstalledReceiver?.let {
                    applicationContext.unregisterReceiver(it)
                    appInstalledReceiver = null
                }
                appUpdatedReceiver?.let {
                    applicationContext.unregisterReceiver(it)
                    appUpdatedReceiver = null
                }
                appRemovedReceiver?.let {
                    applicationContext.unregisterReceiver(it)
                    appRemovedReceiver = null
                }
                myAppUpdatedReceiver?.let {
                    applicationContext.unregisterReceiver(it)
                    myAppUpdatedReceiver = null
                }
                networkChangeReceiver?.let {
                    applicationContext.unregisterReceiver(it)
                    networkChangeReceiver = null
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        super.onDestroy()
    }

    /**
     * These permission callbacks are no-ops here; since they are overrides they stay open, and
     * subclasses override them to react.
     */
    override fun onStoragePermissionGranted() {
    }

    override fun onStoragePermissionDenied() {
    }

    override fun onSDCardStoragePermissionGranted() {
    }

    override fun onSDCardStoragePermissionGrantedWrongPath() {
    }

    override fun onSDCardStoragePermissionDenied() {
    }

    /**
     * Every finish plays the fade-in and right-to-left-out transition; finishWithoutTransition
     * bypasses this override by calling super.finish directly.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.right_to_left_out)
    }

    fun finishWithoutTransition() {
        super.finish()
    }

    /**
     * Treats a click within CLICK_DELAY_BASE ms of the last accepted click as a repeat. With an
     * accepted click at 1000 ms, a click at 1300 (300 <= 400) is a repeat and lastClickTime stays
     * 1000. A click at 1500 (500 > 400) is accepted and becomes the new reference, so repeats
     * never extend the window.
     */
    fun isClickRepeated(): Boolean {
        val currentTime = System.currentTimeMillis()
        val clickRepeated = currentTime - lastClickTime <= CLICK_DELAY_BASE
        if (!clickRepeated) lastClickTime = currentTime
        return clickRepeated
    }

    /**
     * Re-reads the analytics preference so a change made while this activity is alive takes
     * effect, dropping the instance when analytics is turned off.
     */
    fun setAnalytics() {
        firebaseAnalytics = if (SettingsPreferences.isAnalyticsAllowed(this)) {
            FirebaseAnalytics.getInstance(this)
        } else {
            null
        }
    }

    /**
     * Setting statusBarColor requires FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, and both need API 21; on
     * older versions the call does nothing.
     */
    protected fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    fun setTintDrawable(drawable: Drawable, color: Int) {
        if (Build.VERSION.SDK_INT >= 21) {
            DrawableCompat.setTint(drawable, color)
        } else {
            // mutate() gives this drawable its own state, so the colour filter does not leak to
            // other drawables that share the same resource.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        app!!.onActivityResumed()
        // Each resume reloads the queue from the database so progress made while the activity was
        // paused shows up.
        launchLoadStatusFloatingQueue()
    }

    override fun onPause() {
        super.onPause()
        active = false
        app!!.onActivityPaused()
    }

    /**
     * Skipped while the activity is finishing, since showing a dialog on a finishing window can
     * fail.
     */
    fun createAlertDialogError(msg: String) {
        if (!isFinishing) {
            if (alertDialog2 != null) alertDialog2!!.dismiss()
            val builder = AlertDialog.Builder(this)
            builder.setMessage(msg)
            builder.setPositiveButton(android.R.string.ok, BaseActivityDialogListener.instance)
            // Not cancelable, so the dialog closes only through the OK button.
            builder.setCancelable(false)
            alertDialog2 = builder.create()
            if (alertDialog2 != null) alertDialog2!!.show()
        }
    }

    /**
     * Must be called after the content view is set, because it looks up views by id. Every part of
     * the queue starts hidden and is shown later by updateFloatingQueue or the status handler. If
     * the setting is off, the whole queue container is hidden.
     */
    fun initViewsFloatingDownloadProgress() {
        this.floatingQueueLayout =
            findViewById<View>(R.id.rl_floating_queue) as RelativeLayout?
        if (!SettingsPreferences.isFloatingDownloadsQueueActive(this)) floatingQueueLayout?.visibility =
            View.GONE

        currentDownloadLayout =
            findViewById<View>(R.id.rl_current_download_floating) as RelativeLayout?
        if (currentDownloadLayout != null) currentDownloadLayout!!.visibility = View.GONE
        currentDownloadIcon =
            findViewById<View>(R.id.iv_current_download_floating) as ImageView?
        currentDownloadProgress =
            findViewById<View>(R.id.pb_current_download_floating) as ProgressBar?

        queueFirstLayout =
            findViewById<View>(R.id.rl_queue_first_floating) as RelativeLayout?
        if (queueFirstLayout != null) queueFirstLayout!!.visibility = View.GONE
        queueFirstIcon = findViewById<View>(R.id.iv_queue_first_floating) as ImageView?

        queueSecondLayout =
            findViewById<View>(R.id.rl_queue_second_floating) as RelativeLayout?
        if (queueSecondLayout != null) queueSecondLayout!!.visibility = View.GONE
        queueSecondIcon = findViewById<View>(R.id.iv_queue_second_floating) as ImageView?

        moreLayout = findViewById<View>(R.id.rl_more_floating) as RelativeLayout?
        if (moreLayout != null) moreLayout!!.visibility = View.GONE
        moreLayout?.setOnClickListener(BaseActivityTapListener(this))

        // Resetting to -1 makes the next show or update load the icon and click listener again for
        // the new views.
        currentDownloadId = -1
    }

    /**
     * Does nothing when the setting is off; otherwise it starts a new CoroutineScope on IO that is
     * not tied to this activity's lifecycle.
     */
    fun launchLoadStatusFloatingQueue() {
        if (SettingsPreferences.isFloatingDownloadsQueueActive(this)) {
            CoroutineScope(Dispatchers.IO).launch {
                loadIncompleteDownloads()
            }
        }
    }

    /**
     * Ignores a null download and any status not listed. For example, 201 only updates the current
     * download's icon and progress, while 203 and 207 hide it and reload the queue so the next
     * item moves up.
     */
    fun updateStatusFloatingDownloadView(status: Int, download: Download?) {
        if (download != null) {
            when (status) {
                199 -> {
                    showCurrentDownload(download)
                    launchLoadStatusFloatingQueue()
                }
                201 -> {
                    updateCurrentDownload(download)
                }
                202 -> {
                    launchLoadStatusFloatingQueue()
                }
                203 -> {
                    hideCurrentDownload()
                    launchLoadStatusFloatingQueue()
                }
                205 -> {
                    showCurrentDownload(download)
                }
                // Hides the entry and switches off indeterminate mode without reloading the queue.
                206 -> {
                    hideCurrentDownload()
                    currentDownloadProgress?.isIndeterminate = false
                }
                207 -> {
                    hideCurrentDownload()
                    launchLoadStatusFloatingQueue()
                }
                // Only resets the bar to determinate at zero; visibility and the loaded icon are
                // left as they are.
                200 -> {
                    currentDownloadProgress?.isIndeterminate = false
                    currentDownloadProgress?.progress = 0
                }
            }
        }
    }

    /**
     * Posts the error notification when run. A null message posts nothing, and the context is held
     * as a strong reference for the runnable's lifetime.
     */
    class RunnableShowDownloadMsgError(
        var msg: String?,
        c: Context
    ) : Runnable {
        var context: Context = c

        override fun run() {
            val message = msg
            if (message != null) {
                NotificationManager.notificationDownloadMsgError(context, message)
            }
        }
    }

    /**
     * Open so subclasses can change how a tapped download opens; the default passes the download's
     * idPrograma to AppDetailActivity as the "idPrograma" extra.
     */
    open fun openAppDetail(download: Download) {
        val i = Intent(this, AppDetailActivity::class.java)
        i.putExtra("idPrograma", download.idPrograma)
        startActivity(i)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    /**
     * Returns the downloads the queue shows, in the order db.getDownloads returns them. A row
     * qualifies if it has a packagename, incomplete == 1, an md5signature and versioncode, and
     * fewer than 4 attempts. It must also be on Wi-Fi or have downloadAnyway == 1. For example, on
     * mobile data a row with downloadAnyway 0 is left out.
     */
    private fun getIncompleteDownloads(): ArrayList<Download> {
        val downloads = ArrayList<Download>()
        val db = DBManager.getInstance(this)
        db.abrir()
        val allDownloads = db.getDownloads()
        val enoughSize = allDownloads.size > 0
        // Evaluated once before the loop, so the Wi-Fi state is read a single time per call, and
        // not at all when the table is empty.
        val canAutoInstall = enoughSize && StaticResources.isWifiConnected(this)

        for (download1 in allDownloads) {
            if (download1.packagename == null || download1.incomplete != 1) continue
            if (download1.md5signature == null ||
                download1.versioncode == null ||
                download1.attempts >= 4
            ) continue
            if (canAutoInstall || download1.downloadAnyway == 1) {
                downloads.add(download1)
            }
        }
        // The database is opened and closed around each read here, as in the other DBManager uses
        // in this file.
        db.cerrar()
        return downloads
    }

    /**
     * Marks the bar indeterminate on every call. The icon and click listener are set only when the
     * download id changes, and this listener is BaseActivityDownloadOpenListener.
     */
    private fun showCurrentDownload(download: Download) {
        if (!isFinishing) {
            if (currentDownloadLayout != null) {
                currentDownloadLayout!!.visibility = View.VISIBLE
            }
            // Example: with currentDownloadId 5, a repeat call for id 5 skips the Picasso load,
            // while id 7 reloads the icon and replaces the listener.
            if (currentDownloadIcon != null && download.id != currentDownloadId) {
                currentDownloadId = download.id
                Picasso.get()
                    .load(download.urlIcon)
                    .transform(CircleTransform())
                    .into(currentDownloadIcon)
                currentDownloadLayout?.setOnClickListener(
                    BaseActivityDownloadOpenListener(
                        this,
                        download
                    )
                )
            }
            if (currentDownloadProgress != null) {
                currentDownloadProgress!!.isIndeterminate = true
            }
        }
    }

    /**
     * The id is reset even while finishing, so a later show or update always reloads the icon.
     */
    private fun hideCurrentDownload() {
        if (!isFinishing) {
            if (currentDownloadLayout != null) {
                currentDownloadLayout!!.visibility = View.GONE
            }
        }
        currentDownloadId = -1
    }

    /**
     * Called for progress ticks and for the head of the reloaded queue. The icon, the
     * BaseActivityDownloadListener and determinate mode are applied only on an id change; the
     * progress value is set on every call.
     */
    private fun updateCurrentDownload(download: Download) {
        if (!isFinishing) {
            if (currentDownloadLayout != null) {
                currentDownloadLayout!!.visibility = View.VISIBLE
            }
            if (currentDownloadIcon != null && download.id != currentDownloadId) {
                currentDownloadId = download.id
                Picasso.get()
                    .load(download.urlIcon)
                    .transform(CircleTransform())
                    .into(currentDownloadIcon!!)
                currentDownloadLayout?.setOnClickListener(
                    BaseActivityDownloadListener(
                        this,
                        download
                    )
                )
                currentDownloadProgress?.isIndeterminate = false
            }
            currentDownloadProgress?.progress = download.progress
        }
    }

    /**
     * The database read runs on IO and only the view update switches to Main, because views must
     * be touched on the main thread.
     */
    private suspend fun loadIncompleteDownloads() {
        withContext(Dispatchers.IO) {
            val downloads = getIncompleteDownloads()
            withContext(Dispatchers.Main) {
                updateFloatingQueue(downloads)
            }
        }
    }

    /**
     * Re-reads the setting, so it can be called after the preference changes to show or hide the
     * whole queue without rebuilding it.
     */
    fun updateFloatingDownloadsQueueVisibility() {
        if (!isFinishing) {
            if (SettingsPreferences.isFloatingDownloadsQueueActive(this)) floatingQueueLayout?.visibility =
                View.VISIBLE else floatingQueueLayout?.visibility = View.GONE
        }
    }

    /**
     * Package broadcasts carry a package: data URI, so the filter needs the "package" scheme or it
     * never matches. The receiver is registered on the application context so it can outlive the
     * activity that registered it.
     */
    private fun registerInstallReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addDataScheme("package")
        appInstalledReceiver = AppInstalledReceiver()
        applicationContext.registerReceiver(appInstalledReceiver, filter)
    }

    private fun registerRemovedReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addDataScheme("package")
        appRemovedReceiver = AppRemovedReceiver()
        applicationContext.registerReceiver(appRemovedReceiver, filter)
    }

    private fun registerUpdatedReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        filter.addDataScheme("package")
        appUpdatedReceiver = AppUpdatedReceiver()
        applicationContext.registerReceiver(appUpdatedReceiver, filter)
    }

    /**
     * ACTION_MY_PACKAGE_REPLACED concerns this app only and carries no package data, so no data
     * scheme is added.
     */
    private fun registerMyAppUpdatedReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
        myAppUpdatedReceiver = MyAppUpdatedReceiver()
        applicationContext.registerReceiver(myAppUpdatedReceiver, filter)
    }

    private fun registerNetworkReceiver() {
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        networkChangeReceiver = NetworkChangeReceiver()
        applicationContext.registerReceiver(networkChangeReceiver, filter)
    }

    /**
     * Holds the activity only through a WeakReference, so a pending task does not keep a destroyed
     * activity in memory. If the activity is already collected, the cleanup is skipped.
     */
    private class CleanupTask(baseActivity: BaseActivity) :
        AsyncTask<Void, Void, Void>() {
        private val activityRef = WeakReference(baseActivity)

        override fun doInBackground(vararg voids: Void): Void? {
            val activity = activityRef.get()
            activity?.let {
                try {
                    activity.cleanupDownloadsAndFiles()
                } catch (e: Exception) {
                    // Any exception from the cleanup is printed and swallowed so it cannot crash
                    // the background thread.
                    e.printStackTrace()
                }
            }
            return null
        }
    }

    /**
     * Runs on the CleanupTask background thread and opens its own DBManager session.
     */
    private fun cleanupDownloadsAndFiles() {
        // Borrar descargas que no tienen el packagename o se quedaron a medias, y los válidos que ya no están en la ruta
        val db = DBManager.getInstance(this)
        db.abrir()
        val downloads = db.getDownloads()
        val pathDownloads = StaticResources.getPathDownloads(this)

        // Example: a finished row (progress 100) whose pathDownloads + name file is gone is
        // deleted, while a row at progress 50 with a missing file is kept if its other fields are
        // valid.
        for (download in downloads) {
            if (download.packagename == null ||
                download.size <= 0 ||
                download.versioncode == null ||
                (download.progress == 100 && !File(pathDownloads + download.name).exists())
            ) {
                db.deleteDownload(download)
            }
        }

        // Borrar apks de la carpeta de updates que no estén referenciados en la tabla updates
        val updates = db.getUpdates()
        val files = StaticResources.getArrayFilesFromUpdates(this)
        // Matching ignores case, so "App.apk" on disk is kept when an update lists "app.apk".
        // Files named by no update are deleted, and the boolean result of delete is ignored.
        val filesToDelete = files.filter { file ->
            !updates.any { update ->
                update.nameApkFile != null && update.nameApkFile.equals(file.name, true)
            }
        }
        filesToDelete.forEach { it.delete() }

        db.cerrar()
    }

    /**
     * Uninstall results only log one of three analytics events. Install results (APK or XAPK) also
     * change the database or show a dialog, and the super call runs last for every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Const.REQUEST_CODE_DELETE_APP) {
            if (resultCode == Activity.RESULT_OK) {
                firebaseAnalytics?.logEvent("uninstall_default_ok", null)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                firebaseAnalytics?.logEvent("uninstall_default_cancel", null)
            } else {
                firebaseAnalytics?.logEvent("uninstall_default_fail", null)
            }
        } else if ((requestCode == Const.REQUEST_CODE_INSTALL_XAPK) or (requestCode == Const.REQUEST_CODE_INSTALL_APK)) {
            if (resultCode == Activity.RESULT_OK) {
                // After a successful install, the rows tied to the package are removed: its update
                // row, the download with that APK name and root-installation rows for both the
                // downloads and updates paths. The APK files are deleted too when the delete-APK
                // setting is on.
                packageNameToDeleteFromDataBase?.let { packageName ->
                    val db = DBManager.getInstance(this)
                    db.abrir()

                    val updating = db.getUpdate(packageName)
                    updating?.let {
                        if (it.nameApkFile != null) {
                            if (SettingsPreferences.isDeleteApk(this)) {
                                StaticResources.deleteApk(this, it.nameApkFile!!)
                                StaticResources.deleteApkUpdate(this, it.nameApkFile!!)
                            }
                            db.borrarUpdate(packageName)
                            db.deleteDownloadByApkName(it.nameApkFile)
                            val filePath = StaticResources.getPathDownloads(this) + it.nameApkFile!!
                            db.deleteRootInstallationsByFilePath(filePath)
                            val updateFilePath = StaticResources.getPathUpdatesDownloaded(this) + it.nameApkFile!!
                            db.deleteRootInstallationsByFilePath(updateFilePath)
                        }
                    }
                    // Runs even when no update row exists for the package.
                    db.borrarApp(packageName)
                    db.cerrar()

                    // Cleared so a later install result does not reuse this package name.
                    packageNameToDeleteFromDataBase = null
                }

                firebaseAnalytics?.logEvent("install_default_ok", null)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                firebaseAnalytics?.logEvent("install_default_cancel", null)
            } else {
                // Failure events carry the deviceId when DeviceInfo provides one, and leave it out
                // when it does not.
                val bundle = Bundle()
                val deviceInfo = DeviceInfo()
                deviceInfo.loadBasicInfo(this)
                if (deviceInfo.deviceId != null) bundle.putString(
                    "deviceId",
                    deviceInfo.deviceId
                )
                firebaseAnalytics?.logEvent("install_default_fail", bundle)
                // The update is looked up only so the failure dialog can offer "ignore this
                // update"; it stays null when no package name is pending or no row exists.
                var update: Update? = null
                packageNameToDeleteFromDataBase?.let {
                    val db = DBManager.getInstance(this)
                    db.abrir()
                    update = db.getUpdate(it)
                    db.cerrar()
                }
                showInstallFailedDialog(update)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Replaces any tracked dialog. The ignore button appears only when an update is known, and the
     * dialog is created even while finishing but shown only otherwise.
     */
    private fun showInstallFailedDialog(update: Update?) {
        alertDialog2?.dismiss()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.warning_title))
        builder.setMessage(getString(R.string.msg_install_failed))
        builder.setCancelable(true)
        builder.setPositiveButton(android.R.string.ok, BaseActivityDialogListener.instance)
        update?.let {
            builder.setNegativeButton(
                R.string.ignore_this_update,
                BaseActivityUpdateDialogListener(it, this)
            )
        }
        alertDialog2 = builder.create()
        if (!isFinishing) {
            alertDialog2!!.show()
        }
    }

    /**
     * Lays out the list by position: index 0 is the current download, 1 and 2 fill the two queue
     * slots, and more than 3 items shows the "more" view. For example, 5 items fill every slot and
     * show "more", and 1 item shows only the current download. Nothing happens when the queue
     * container is missing.
     */
    private fun updateFloatingQueue(downloads: ArrayList<Download>) {
        if (!isFinishing && floatingQueueLayout != null) {
            // An empty list hides the current entry and resets its id and progress, so the next
            // download starts from a clean state.
            if (downloads.size > 0) {
                updateCurrentDownload(downloads[0])
            } else {
                currentDownloadLayout?.visibility = View.GONE
                currentDownloadId = -1
                currentDownloadProgress?.isIndeterminate = false
                currentDownloadProgress?.progress = 0
            }

            if (downloads.size > 1) {
                Picasso.get()
                    .load(downloads[1].urlIcon)
                    .transform(CircleTransform())
                    .into(queueFirstIcon)
                queueFirstLayout?.visibility = View.VISIBLE
                // The tag carries the Download so a click handler given only the view, such as
                // dispatchQueueFirstClick, can cast it back.
                queueFirstLayout?.tag = downloads[1]
                queueFirstLayout?.setOnClickListener(BaseActivityViewListener(this))
            } else {
                queueFirstLayout?.visibility = View.GONE
            }

            if (downloads.size > 2) {
                Picasso.get()
                    .load(downloads[2].urlIcon)
                    .transform(CircleTransform())
                    .into(queueSecondIcon)
                queueSecondLayout?.visibility = View.VISIBLE
                queueSecondLayout?.tag = downloads[2]
                queueSecondLayout?.setOnClickListener(BaseActivityOptionListener(this))
            } else {
                queueSecondLayout?.visibility = View.GONE
            }

            if (downloads.size > 3) {
                moreLayout?.visibility = View.VISIBLE
            } else {
                moreLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * The receivers are static so a single set is shared by every BaseActivity and lives from the
     * first activity's onCreate to the last one's onDestroy.
     */
    companion object {
        private var appInstalledReceiver: AppInstalledReceiver? = null
        private var appRemovedReceiver: AppRemovedReceiver? = null
        private var appUpdatedReceiver: AppUpdatedReceiver? = null
        private var myAppUpdatedReceiver: MyAppUpdatedReceiver? = null
        private var networkChangeReceiver: NetworkChangeReceiver? = null

        /**
         * The window in milliseconds used by isClickRepeated.
         */
        const val CLICK_DELAY_BASE = 400

        @JvmStatic
        fun onMyDownloadsButtonClick(activity: BaseActivity, v: View) {
            activity.startActivity(Intent(activity, MyDownloads::class.java))
            activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }

        /**
         * Expects view.tag to hold a Download, as updateFloatingQueue sets for the queue slots;
         * any other tag makes the cast throw.
         */
        @JvmStatic
        fun dispatchQueueSecondClick(activity: BaseActivity, view: View) {
            activity.openAppDetail(view.tag as Download)
        }

        @JvmStatic
        fun dispatchDownloadItemClick(activity: BaseActivity, download: Download, v: View) {
            activity.openAppDetail(download)
        }

        @JvmStatic
        fun dispatchCurrentDownloadClick(activity: BaseActivity, download: Download, v: View) {
            activity.openAppDetail(download)
        }

        @JvmStatic
        fun dispatchDismiss(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }

        @JvmStatic
        fun dispatchDismissQuietly(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }

        /**
         * Marks the update as ignored (ignoreVersion = 1), saves it and deletes its downloaded
         * update APK. If the app is in the foreground, it then refreshes the top activity.
         */
        @JvmStatic
        fun dispatchIgnoreUpdate(update: Update, activity: BaseActivity, dialogInterface: DialogInterface, which: Int) {
            update.ignoreVersion = 1

            val db = DBManager.getInstance(activity)
            db.abrir()
            db.updateAppUpdate(update)
            db.cerrar()

            StaticResources.deleteApkUpdate(activity, update.nameApkFile)

            val activityStack = StaticResources.activity_stack
            // The top is the last entry of the activity stack. Only an active Updates, MyApps or
            // AppDetailActivity is refreshed, and the refresh runs through runOnUiThread because
            // the caller may be on another thread.
            if (UptodownApp.isForeground() && activityStack.size > 0) {
                val activityCheck: Activity = activityStack[activityStack.size - 1]
                if (activityCheck is Updates) {
                    if (activityCheck.active) {
                        activityCheck.runOnUiThread(activityCheck.LoadAppsRunnable())
                    }
                } else if (activityCheck is MyApps) {
                    if (activityCheck.active) {
                        activityCheck.runOnUiThread(activityCheck.LoadAppsRunnable())
                    }
                } else if (activityCheck is AppDetailActivity) {
                    if (activityCheck.active) {
                        activityCheck.runOnUiThread(activityCheck.UpdateStatus(update.packagename))
                    }
                }
            }
            // Dismisses the dialog last, after the database write and any refresh have been
            // requested.
            dialogInterface.dismiss()
        }

        /**
         * Reads the Download from the view tag set by updateFloatingQueue and opens its detail
         * screen.
         */
        @JvmStatic
        fun dispatchQueueFirstClick(activity: BaseActivity, view: View) {
            val download = view.tag as Download
            activity.openAppDetail(download)
        }
    }
}
