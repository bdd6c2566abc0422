package com.velvavik.util

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import com.velvavik.R
import com.velvavik.activities.preferences.SettingsPreferences

/** Steps shared by the phone and TV screens. */
class CommonCode {

    /**
     * In the EEA, asks for the tracking consent the app's data needs: always while it is not
     * given when force is true, else only until the user has answered once. Dismisses current;
     * returns the dialog shown, or null when none is needed.
     */
    fun createAlertDialogGdprTracking(current: AlertDialog?, activity: Activity, force: Boolean = false): AlertDialog? {
        current?.dismiss()
        if (!SettingsPreferences.isInEea(activity) || SettingsPreferences.isTrackingAllowed(activity)
            || (!force && SettingsPreferences.isGdprRequested(activity)) || activity.isFinishing
        ) {
            return null
        }
        val dialog = AlertDialog.Builder(activity)
            .setMessage(R.string.gdpr_tracking_msg)
            .setPositiveButton(R.string.gdpr_tracking_accept) { d, _ ->
                SettingsPreferences.setTrackingAllowed(activity, true)
                SettingsPreferences.setGdprRequested(activity, true)
                d.dismiss()
            }
            .setNegativeButton(R.string.gdpr_tracking_decline) { d, _ ->
                SettingsPreferences.setGdprRequested(activity, true)
                d.dismiss()
            }
            .create()
        dialog.show()
        return dialog
    }

    /**
     * The package name an app link names: its "id" parameter (".../details?id=pkg"), else its
     * last path segment; "" when it names none.
     */
    fun getPackagenameFromUri(uri: Uri?): String {
        if (uri == null) return ""
        if (uri.isHierarchical) {
            uri.getQueryParameter("id")?.let { return it }
        }
        return uri.lastPathSegment ?: ""
    }
}
