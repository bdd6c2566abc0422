/*
 * Builds and posts the app's notifications on one low-importance channel, which manager() creates
 * on first use on Android O and later. loadDataNotification reads the unfinished downloads from
 * the database into an ongoing progress builder and returns it without posting it. It also records
 * whether it found any in shared state, which isNotificationEmpty reports. The finished-download
 * notification opens InstallerActivity on the downloaded file. The other messages go through
 * notify with a fixed id per kind, so a new message of one kind replaces the earlier one.
 */
package com.velvavik.util

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velvavik.R
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.models.Download

/** The app's notifications (ids in Constantes.NOTIFICATION_*), all on one channel. */
object NotificationManager {
    private const val CHANNEL_ID = "downloads"
    /**
     * Finished-download ids are this base plus the download id, so each download keeps its own
     * notification; download 7 gets id 1007.
     */
    private const val DOWNLOADED_ID_BASE = 1000
    /**
     * Holds the result of the latest loadDataNotification; before any call it reads true.
     */
    private var empty = true

    /**
     * Every posting path gets the system manager from here, so the channel exists before the first
     * notify on O and later; later calls find the channel and skip creating it.
     */
    private fun manager(context: Context): android.app.NotificationManager {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), android.app.NotificationManager.IMPORTANCE_LOW))
        }
        return nm
    }

    private fun notify(context: Context, id: Int, title: String, text: String?) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
        manager(context).notify(id, builder.build())
    }

    /**
     * The download-progress notification (id Constantes.NOTIFICATION_CUSTOM_ID): the unfinished
     * downloads in the database, the first one's progress shown. Creates the builder unless
     * update is true and one is given.
     */
    @JvmStatic
    fun loadDataNotification(builder: NotificationCompat.Builder?, update: Boolean, context: Context): NotificationCompat.Builder {
        // The setters chain onto the new builder only, so a builder passed in for update keeps the
        // icon and flags it already has.
        val b = if (update && builder != null) builder else NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // Called only so the channel exists before this builder's channel id is used.
        manager(context)
        val db = DBManager.getInstance(context)
        db.abrir()
        // A progress below 100 counts as unfinished; 100 or more counts as done and is left out of
        // the count.
        val pending = db.getDownloads().filter { it.progress < 100 }
        db.cerrar()
        empty = pending.isEmpty()
        // Prefers the first download that has started: progresses [0, 40, 0] show the 40 one. If
        // all are at 0, the first one is shown; if there are none, the text is null and the bar
        // sits at 0.
        val current = pending.firstOrNull { it.progress > 0 } ?: pending.firstOrNull()
        // The number of unfinished downloads fills the title's format argument, so three pending
        // downloads put 3 in the text.
        b.setContentTitle(context.getString(R.string.notification_downloading, pending.size))
            .setContentText(current?.let { it.packagename ?: it.name })
            .setProgress(100, current?.progress ?: 0, false)
        return b
    }

    /** True when the last loadDataNotification found no unfinished download. */
    @JvmStatic
    fun isNotificationEmpty(): Boolean = empty

    /** Tells that the download finished; tapping it installs the file. */
    @JvmStatic
    fun createNotificationAppDownloaded(context: Context, download: Download) {
        // getPathDownloads ends with "/", so the file name is appended straight to it.
        val intent = Intent(context, InstallerActivity::class.java)
            .putExtra("realPath", StaticResources.getPathDownloads(context) + download.name)
        // Using download.id as the request code keeps one PendingIntent per download, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same code.
        val pending = PendingIntent.getActivity(context, download.id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.notification_downloaded))
            .setContentText(download.packagename ?: download.name)
            .setContentIntent(pending)
            .setAutoCancel(true)
        manager(context).notify(DOWNLOADED_ID_BASE + download.id, builder.build())
    }

    /** Tells that the app whose install this app started is now installed (updated) or not. */
    @JvmStatic
    fun sendNotification(context: Context, updated: Boolean) {
        // Always posted under the same id, so a newer install message replaces an older one.
        notify(context, Constantes.NOTIFICATION_APP_INSTALLED, context.getString(R.string.app_name),
            context.getString(if (updated) R.string.notification_app_updated else R.string.notification_app_installed))
    }

    /**
     * Takes any id, such as Constantes.NOTIFICATION_CUSTOM_ID or DOWNLOADED_ID_BASE plus a
     * download id.
     */
    @JvmStatic
    fun cancelNotification(context: Context, id: Int) {
        manager(context).cancel(id)
    }

    @JvmStatic
    fun notificationDownloadMsgError(context: Context, msg: String) {
        notify(context, Constantes.NOTIFICATION_DOWNLOAD_FAILED, context.getString(R.string.notification_download_error), msg)
    }

    @JvmStatic
    fun notificationApkUpload(context: Context, title: String, text: String?) {
        notify(context, Constantes.NOTIFICATION_APK_UPLOAD, title, text)
    }
}
