package com.velvavik

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.UptodownCore
import com.velvavik.core.UptodownCoreApplication
import com.velvavik.models.DeviceInfo
import com.velvavik.models.Update
import com.velvavik.receivers.DebugReceiver
import com.velvavik.receivers.DownloadApkReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.DBManager
import com.velvavik.util.ImageParams
import com.velvavik.util.StaticResources
import com.velvavik.util.http.SendMultipart
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Application: loads the fonts and image sizes once, and keeps the app-wide state the
 * screens, receivers and workers share (foreground, download queue, click guard).
 */
class UptodownApp : UptodownCoreApplication() {

    override fun onCreate() {
        super.onCreate()
        context = this
        val core = UptodownCore(this)
        core.setUptodownFonts()
        tfRobotoRegular = UptodownCore.tfRobotoRegular
        tfRobotoLight = UptodownCore.tfRobotoLight
        tfRobotoBold = UptodownCore.tfRobotoBold
        tfRobotoThin = UptodownCore.tfRobotoThin
        tfRobotoBlack = UptodownCore.tfRobotoBlack
        calculateImageParams(this)
        StaticResources.downloadApkReceiver = DownloadApkReceiver(Handler(Looper.getMainLooper()))
        // the dark mode stored by the drawer's dialog or the settings screen
        SettingsPreferences.applyDarkMode(this)
    }

    /** Called by every screen's onResume; onActivityPaused by its onPause. */
    fun onActivityResumed() {
        resumedActivities++
    }

    fun onActivityPaused() {
        if (resumedActivities > 0) resumedActivities--
    }

    companion object {
        private const val CLICK_INTERVAL_MS = 500L
        /** Tags the DownloadApkWorker run that GenerateQueueWorker queues. */
        const val DOWNLOAD_UPDATES_WORKER_TAG = "DownloadUpdatesWorker"
        private const val TRACKER = "track"
        private const val TRACKING_START = 600
        private const val TRACKING_END = 601

        @SuppressLint("StaticFieldLeak")
        var context: Context? = null

        @JvmField var tfRobotoRegular: Typeface? = null
        @JvmField var tfRobotoLight: Typeface? = null
        @JvmField var tfRobotoBold: Typeface? = null
        @JvmField var tfRobotoThin: Typeface? = null
        @JvmField var tfRobotoBlack: Typeface? = null

        /** Image-server size suffixes added to image URLs (before ":webp"). */
        var featureParams = ""
        var screenshotParams = ""
        var screenshotThumbnailParams = ""

        private var resumedActivities = 0
        private var lastClickTime = 0L
        private var downloadAll = false

        @JvmStatic
        fun isForeground(): Boolean = resumedActivities > 0

        @JvmStatic
        fun isDebugVersion(): Boolean = BuildConfig.DEBUG

        @JvmStatic
        fun isInLandscape(): Boolean =
            context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

        /** False (drop the click) when the last accepted click was less than 500 ms ago. */
        @JvmStatic
        fun preventClicksRepeated(): Boolean {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClickTime < CLICK_INTERVAL_MS) return false
            lastClickTime = now
            return true
        }

        @JvmStatic
        fun getVersionCode(context: Context?): Long {
            if (context == null) return -1
            return try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                else @Suppress("DEPRECATION") info.versionCode.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                -1
            }
        }

        @JvmStatic
        fun isAppInstalled(packagename: String?): Boolean {
            if (packagename == null) return false
            return try {
                context!!.packageManager.getPackageInfo(packagename, 0)
                true
            } catch (e: Exception) {
                false
            }
        }

        /** A TV box of the brand/model the image sizes also treat as a TV (see ImageParams). */
        @JvmStatic
        fun isNpgDevice(context: Context): Boolean =
            Build.BRAND.equals("MStar", ignoreCase = true) && Build.MODEL.equals("SmartTV", ignoreCase = true)

        private fun hasWork(tag: String, vararg states: WorkInfo.State): Boolean {
            val ctx = context ?: return false
            return try {
                WorkManager.getInstance(ctx).getWorkInfosByTag(tag).get().any { it.state in states }
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun isWorkRunning(tag: String): Boolean = hasWork(tag, WorkInfo.State.RUNNING)

        @JvmStatic
        fun isWorkRunningOrEnqueued(tag: String): Boolean =
            hasWork(tag, WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)

        /** The update download's work: GenerateQueueWorker or the DownloadApkWorker run it queued. */
        @JvmStatic
        fun isDownloadUpdatesWorkerRunning(): Boolean =
            isWorkRunningOrEnqueued("GenerateQueueWorker") || isWorkRunningOrEnqueued(DOWNLOAD_UPDATES_WORKER_TAG)

        /** Whether the running update download takes every pending update ("download all"). */
        @JvmStatic
        fun downloadAll(): Boolean = downloadAll

        @JvmStatic
        fun setDownloadAll(value: Boolean) {
            downloadAll = value
        }

        /**
         * Whether the package has a queued download row still to be downloaded, or is about to:
         * download all's queue is still being built.
         */
        @JvmStatic
        fun isInUpdatesQueue(packagename: String): Boolean {
            val db = DBManager.getInstance(context ?: return false)
            db.abrir()
            val queued = db.getQueuedDownload(packagename) != null || downloadAll && isWorkRunningOrEnqueued("GenerateQueueWorker")
            db.cerrar()
            return queued
        }

        /**
         * The update check, on its own thread: posts the device and the installed apps (those the
         * user excluded from updates left out) to the tracker and stores each app the server
         * answers with a newer version as an Update, dropping the rows of the others asked. The
         * tracking receiver, when set, gets 600 at the start and 601 at the end. Nothing is sent
         * while the consent is missing: in the EEA with tracking not allowed.
         */
        @JvmStatic
        fun startTracking(): Thread {
            val thread = Thread {
                val ctx = context
                if (ctx != null && !(SettingsPreferences.isInEea(ctx) && !SettingsPreferences.isTrackingAllowed(ctx))) {
                    StaticResources.trackingReceiver?.send(TRACKING_START, null)
                    try {
                        track(ctx)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        StaticResources.trackingReceiver?.send(TRACKING_END, null)
                    }
                }
            }
            thread.start()
            return thread
        }

        /** One update check; the console passes its debug receiver to see the request and the answer. */
        fun track(ctx: Context, debugReceiver: DebugReceiver? = null) {
            val device = DeviceInfo()
            device.loadFullInfo(ctx)
            val apps = JSONArray()
            val asked = ArrayList<String>()
            for (app in StaticResources.loadAppsInstalled(ctx)) {
                if (app.exclude == 1) continue
                asked.add(app.packagename!!)
                apps.put(JSONObject()
                    .put(Constantes.PARAM_TRACKING_APP_PACKAGENAME, app.packagename)
                    .put(Constantes.PARAM_TRACKING_APP_VERSION_CODE, app.versionCode)
                    .put(Constantes.PARAM_TRACKING_APP_VERSION_NAME, app.versionName)
                    .put(Constantes.PARAM_TRACKING_APP_MD5SIGNATURE, app.md5signature)
                    .put(Constantes.PARAM_TRACKING_APP_ISSYSTEMAPP, if (app.isSystemApp) 1 else 0))
            }
            val deviceJson = JSONObject()
                .put(Constantes.PARAM_TRACKING_ID_DEVICE, device.deviceId)
                .put(Constantes.PARAM_TRACKING_BRAND, device.brand)
                .put(Constantes.PARAM_TRACKING_MODEL, device.model)
                .put(Constantes.PARAM_TRACKING_MANUFACTURER, device.manufacturer)
                .put(Constantes.PARAM_TRACKING_SDK, device.sdk)
                .put(Constantes.PARAM_TRACKING_SUPPORTED_ABIS, device.abis.joinToString(","))
                .put(Constantes.PARAM_TRACKING_DISPLAY_WIDTH, device.displayWidth)
                .put(Constantes.PARAM_TRACKING_DISPLAY_HEIGHT, device.displayHeight)
                .put(Constantes.PARAM_TRACKING_DISPLAY_DENSITY, device.densityDpi)
            val payload = JSONObject().put(Constantes.PARAM_TRACK_DEVICE, deviceJson).put(Constantes.PARAM_TRACK_APPS, apps)
            val reply = JSONObject(SendMultipart().track(payload, JSONObject(), debugReceiver, ctx, TRACKER).json ?: return)
            if (reply.optInt(Constantes.FIELD_SUCCESS) != 1) return
            val updates = reply.optJSONObject(Constantes.FIELD_DATA)?.optJSONArray(Constantes.FIELD_UPDATES) ?: return
            val db = DBManager.getInstance(ctx)
            db.abrir()
            try {
                val answered = ArrayList<String>()
                for (i in 0 until updates.length()) {
                    val json = updates.getJSONObject(i)
                    val update = Update()
                    update.packagename = json.getString(Constantes.PARAM_TRACKING_APP_PACKAGENAME)
                    answered.add(update.packagename)
                    update.versionCode = json.getString(Constantes.PARAM_TRACKING_APP_VERSION_CODE)
                    // A row for the same version keeps its ignored/downloading state.
                    if (db.getUpdate(update.packagename)?.versionCode == update.versionCode) continue
                    update.versionName = json.optString(Constantes.PARAM_TRACKING_APP_VERSION_NAME)
                    update.size = json.optLong(Constantes.PARAM_TRACKING_APP_SIZE)
                    db.updateAppUpdate(update)
                }
                // The stored updates follow this answer: an app asked about that it doesn't name is
                // up to date.
                for (stale in db.getUpdates()) {
                    if (stale.packagename in asked && answered.none { it.equals(stale.packagename, ignoreCase = true) }) db.borrarUpdate(stale.packagename)
                }
            } finally {
                db.cerrar()
            }
        }

        /** Image sizes for the screen and the network (smaller on slow mobile data). */
        @JvmStatic
        fun calculateImageParams(context: Context) {
            val density = ImageParams.getDensityWithRestrictions(context)
            val config = context.resources.configuration
            val widthPx = (config.screenWidthDp * density).toInt()
            val heightPx = (config.screenHeightDp * density).toInt()
            featureParams = ":w$widthPx"
            screenshotParams = ":h$heightPx"
            screenshotThumbnailParams = ":h" + (200 * density).toInt()
        }
    }
}
