package com.velvavik.util

import android.app.Notification
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.models.Download
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun download(pkg: String, progress: Int): Download {
        val d = Download()
        d.packagename = pkg
        d.setName("$pkg.apk")
        d.progress = progress
        d.registerDownload(ctx)
        return d
    }

    /** DownloadApkWorker drops its notification once isNotificationEmpty says nothing is left. */
    @Test
    fun progressNotificationFollowsTheUnfinishedDownloads() {
        val d = download("com.a", 40)
        val builder = NotificationManager.loadDataNotification(null, false, ctx)
        assertFalse(NotificationManager.isNotificationEmpty())
        val extras = builder.build().extras
        assertEquals(40, extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("com.a", extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        d.progress = 100
        DBManager.getInstance(ctx).updateDownload(d)
        NotificationManager.loadDataNotification(builder, true, ctx)
        assertTrue(NotificationManager.isNotificationEmpty())
    }

    @Test
    fun finishedDownloadNotificationOpensTheInstallerOnItsFile() {
        NotificationManager.createNotificationAppDownloaded(ctx, download("com.b", 100))
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
        val intent = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        assertEquals(InstallerActivity::class.java.name, intent.component!!.className)
        assertEquals(StaticResources.getPathDownloads(ctx) + "com.b.apk", intent.getStringExtra("realPath"))
    }
}
