/*
 * Holds process-wide mutable state and small Android helpers in one singleton. Its fields track an
 * install or uninstall in progress, an activity stack, activity start and stop counters, and an
 * icon cache. Its functions build storage paths, resolve content-URI names, read package flags and
 * format byte sizes. isForeground reads the two counters together, so each must be incremented on
 * its matching activity callback. Nothing here synchronizes access to the shared fields.
 */
package com.velvavik.core.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import com.velvavik.core.R
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

object StaticResources {

    var rootPackagenameInstalling: String? = null
    var rootVersionCodeInstalling = 0
    var packagenameUninstalling: String? = null

    var activity_stack = ArrayList<Activity>()
    var startedActivityCount = 0
    var stoppedActivityCount = 0
    var hashMapIcons = HashMap<String, Drawable>()

    private fun getTmpSubDirectory(context: Context): String {
        // The leading and trailing slashes let this be appended directly to an absolute storage
        // root.
        return "/" + context.getString(R.string.app_name) + "/tmp/"
    }

    fun getPathTmp(context: Context): String {
        return Environment.getExternalStorageDirectory().absolutePath + getTmpSubDirectory(context)
    }

    // Falls back to the last path segment when the display name cannot be resolved
    fun getRealNameFromURI(contentUri: Uri, activity: Activity): String? {
        var result: String? = null
        try {
            // If the cursor is empty or lacks DISPLAY_NAME, the read below throws and is caught,
            // leaving result null for the fallback.
            val cursor = activity.contentResolver.query(contentUri, null, null, null, null)
            cursor?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                result = cursor.getString(idx)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // lastPathSegment can itself be null, so a null result is still possible.
            if (result == null && contentUri.path != null) {
                result = contentUri.lastPathSegment
            }
        }
        return result
    }

    fun getSubDirSDCard(context: Context): String {
        return "/Android/data/" + context.getPackageName()
    }

    fun isSystemPackage(info: PackageInfo?): Boolean {
        if (info != null && info.applicationInfo != null) {
            // Matches both preinstalled apps and updated system apps.
            return (info.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
        }
        return false
    }

    fun isAppDisabled(context: Context, packageName: String): Boolean {
        // Stays 0 (COMPONENT_ENABLED_STATE_DEFAULT) if the lookup throws, so an unknown package
        // reads as not disabled.
        var state = 0
        try {
            state = context.packageManager.getApplicationEnabledSetting(packageName)
        } catch (pe: Exception) {
            pe.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }

        var isDisabled: Boolean
        // DISABLED_UNTIL_USED is counted only from JELLY_BEAN_MR2 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isDisabled = state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        } else {
            isDisabled = state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
        }

        return isDisabled
    }

    fun isForeground(): Boolean {
        return startedActivityCount > stoppedActivityCount
    }

    fun sizeFormatted(size: Long): String {
        // Thresholds are 1024 per unit: 1536 gives 1.50 KB and 5242880 gives 5.00 MB. The default
        // locale may use a comma as the decimal separator.
        val kbCalculed = size.toDouble() / 1024
        if (kbCalculed < 1024) {
            return String.format(Locale.getDefault(), "%.2f", kbCalculed) + " KB"
        }
        val mbCalculed = kbCalculed / 1024
        return if (mbCalculed < 1024) {
            String.format(Locale.getDefault(), "%.2f", mbCalculed) + " MB"
        } else String.format(Locale.getDefault(), "%.2f", mbCalculed / 1024) + " GB"
    }
}
