package com.velvavik.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.MyApps
import com.velvavik.activities.Updates
import com.velvavik.util.StaticResources

/**
 * Handles ACTION_PACKAGE_ADDED for a fresh install (a replaced package is AppUpdatedReceiver's
 * job) by refreshing the topmost screen if it shows installed state.
 */
class AppInstalledReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.action, ignoreCase = true)) return
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
        val packageName = intent.data?.schemeSpecificPart ?: return
        refreshTopScreen(packageName)
    }
}

/**
 * Refreshes the activity on top of the stack, only while the app is in the foreground and that
 * activity is active, as AppUpdatedReceiver does.
 */
internal fun refreshTopScreen(packageName: String) {
    val stack = StaticResources.activity_stack
    if (!UptodownApp.isForeground() || stack.isEmpty()) return
    when (val activity = stack[stack.size - 1]) {
        is AppDetailActivity -> if (activity.active) activity.runOnUiThread(activity.UpdateStatus(packageName))
        is MyApps -> if (activity.active) activity.runOnUiThread(activity.LoadAppsRunnable())
        is Updates -> if (activity.active) activity.runOnUiThread(activity.LoadAppsRunnable())
    }
}
