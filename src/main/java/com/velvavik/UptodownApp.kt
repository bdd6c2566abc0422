package com.velvavik

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velvavik.core.UptodownCore
import com.velvavik.core.UptodownCoreApplication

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
        private const val DOWNLOAD_UPDATES_WORKER_TAG = "DownloadUpdatesWorker"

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
        private val updatesQueue = ArrayList<String>()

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

        @JvmStatic
        fun isDownloadUpdatesWorkerRunning(): Boolean = isWorkRunningOrEnqueued(DOWNLOAD_UPDATES_WORKER_TAG)

        /** Whether the running update download takes every pending update ("download all"). */
        @JvmStatic
        fun downloadAll(): Boolean = downloadAll

        @JvmStatic
        fun setDownloadAll(value: Boolean) {
            downloadAll = value
        }

        @JvmStatic
        fun isInUpdatesQueue(packagename: String): Boolean =
            synchronized(updatesQueue) { updatesQueue.any { it.equals(packagename, ignoreCase = true) } }
    }
}
