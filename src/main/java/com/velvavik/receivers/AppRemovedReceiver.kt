package com.velvavik.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.velvavik.activities.OldVersionsActivity
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles ACTION_PACKAGE_REMOVED for an uninstall (not the removal half of a replace): drops the
 * package's app and update rows, then refreshes the topmost screen.
 */
class AppRemovedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.action, ignoreCase = true)) return
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
        val packageName = intent.data?.schemeSpecificPart ?: return
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dbManager = DBManager.getInstance(appContext)
                dbManager.abrir()
                dbManager.borrarApp(packageName)
                dbManager.borrarUpdate(packageName)
                dbManager.cerrar()
                withContext(Dispatchers.Main) {
                    refreshTopScreen(packageName)
                    // A confirmed rollback uninstalled the package first: the old versions screen
                    // now installs the stored APK.
                    val stack = StaticResources.activity_stack
                    val top = if (stack.isEmpty()) null else stack[stack.size - 1]
                    if (top is OldVersionsActivity) top.runOnUiThread(top.InstallApk(packageName))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            pendingResult.finish()
        }
    }
}
