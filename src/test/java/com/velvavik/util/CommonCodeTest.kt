package com.velvavik.util

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import com.velvavik.activities.preferences.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CommonCodeTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun trackingDialogAsksInTheEeaUntilAccepted() {
        val first = CommonCode().createAlertDialogGdprTracking(null, activity)
        assertNotNull(first)
        assertTrue(first!!.isShowing)
        click(first, DialogInterface.BUTTON_NEGATIVE)
        // Once answered, only a step that needs the consent (force) asks again.
        assertNull(CommonCode().createAlertDialogGdprTracking(null, activity))
        val forced = CommonCode().createAlertDialogGdprTracking(null, activity, true)
        assertNotNull(forced)
        click(forced!!, DialogInterface.BUTTON_POSITIVE)
        assertTrue(SettingsPreferences.isTrackingAllowed(activity))
        assertNull(CommonCode().createAlertDialogGdprTracking(null, activity, true))
    }

    @Test
    fun noTrackingDialogOutsideTheEea() {
        SettingsPreferences.setInEea(activity, false)
        assertNull(CommonCode().createAlertDialogGdprTracking(null, activity, true))
    }

    @Test
    fun packagenameFromAppLinks() {
        assertEquals("com.a.b", CommonCode().getPackagenameFromUri(Uri.parse("market://details?id=com.a.b")))
        assertEquals("com.x.y", CommonCode().getPackagenameFromUri(Uri.parse("https://host.example/android/com.x.y")))
        assertEquals("", CommonCode().getPackagenameFromUri(null))
    }
}
