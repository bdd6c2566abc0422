/*
 * Checks the receiver that reacts to the app's own package being replaced, and how its
 * registration follows the app's screens. The first test seeds the database with an update, an
 * exclusion and a download for the app's own package, plus an update for another package. It then
 * broadcasts ACTION_MY_PACKAGE_REPLACED and polls until the cleanup has run. Only the other
 * package's update should survive. The second test opens and closes two Rollback screens and
 * expects no MyAppUpdatedReceiver to remain registered.
 */
package com.velvavik

import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.velvavik.activities.Rollback
import com.velvavik.models.App
import com.velvavik.models.Download
import com.velvavik.models.Update
import com.velvavik.receivers.MyAppUpdatedReceiver
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAppUpdatedReceiverTest {

    @Test
    fun ownUpdateInstalledClearsItsRows() {
        val context = RuntimeEnvironment.getApplication()
        val own = context.packageName
        val db = DBManager.getInstance(context)
        db.abrir()
        db.updateAppUpdate(Update().apply { packagename = own; nameApkFile = "${own}_5.apk" })
        db.updateAppUpdate(Update().apply { packagename = "org.example.maps"; nameApkFile = "maps_3.apk" })
        db.setExcludedByUser(App().apply { packagename = own; exclude = 1 })
        Download().apply { packagename = own; setName(own, "5", "apk") }.registerDownload(context)
        db.cerrar()

        context.registerReceiver(MyAppUpdatedReceiver(), IntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED))
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Idling the main looper delivers the broadcast sent above to the receiver registered just
        // before it.
        shadowOf(Looper.getMainLooper()).idle()
        // The cleanup runs on a background dispatcher; removing the app row is its last step.
        val deadline = System.currentTimeMillis() + 5000
        db.abrir()
        // Polls every 20 ms for up to 5000 ms, so at most about 250 checks. If the deadline passes
        // first, the assertions below report whichever rows are still there.
        while (db.getApp(own) != null && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertNull(db.getUpdate(own))
        assertNull(db.getDownload("${own}_5.apk"))
        assertNull(db.getApp(own))
        assertNotNull(db.getUpdate("org.example.maps"))
        // Exactly one update row is left, the maps one, so the cleanup removed only the rows of
        // the app's own package.
        assertEquals(1, db.getUpdates().size)
        db.cerrar()
    }

    @Test
    fun theLastScreenToCloseUnregistersTheReceiversTheFirstOneRegistered() {
        // The activity stack is shared static state, so it is cleared to keep screens left by
        // other tests from being counted as open.
        StaticResources.activity_stack.clear()
        val first = Robolectric.buildActivity(Rollback::class.java).setup()
        val second = Robolectric.buildActivity(Rollback::class.java).setup()
        first.pause().stop().destroy()
        second.pause().stop().destroy()
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.broadcastReceiver is MyAppUpdatedReceiver })
    }
}
