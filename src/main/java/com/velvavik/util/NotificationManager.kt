package com.velvavik.util

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velvavik.R

/** The app's notifications (ids in Constantes.NOTIFICATION_*), all on one channel. */
object NotificationManager {
    private const val CHANNEL_ID = "downloads"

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

    /** Tells that the app whose install this app started is now installed (updated) or not. */
    @JvmStatic
    fun sendNotification(context: Context, updated: Boolean) {
        notify(context, Constantes.NOTIFICATION_APP_INSTALLED, context.getString(R.string.app_name),
            context.getString(if (updated) R.string.notification_app_updated else R.string.notification_app_installed))
    }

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
