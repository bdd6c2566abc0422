/*
 * Handles connectivity-change broadcasts that do not report a total loss of connectivity. It
 * checks whether the active network is connected. When it is and the app is in the foreground, it
 * recalculates image parameters. If the topmost tracked activity is a MainActivityScrollable
 * showing its no-connection error, it asks it to refresh. Any exception is caught and printed.
 */
package com.velvavik.receivers

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.velvavik.UptodownApp
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.util.StaticResources

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // A true EXTRA_NO_CONNECTIVITY means no network is available, so such broadcasts are
            // ignored.
            if (intent != null && context != null && intent.action != null &&
                intent.action.equals("android.net.conn.CONNECTIVITY_CHANGE", ignoreCase = true) &&
                !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            ) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val isConnected: Boolean = cm.activeNetworkInfo?.isConnected == true
                if (isConnected) {
                    if (UptodownApp.isForeground()) {
                        UptodownApp.calculateImageParams(context)
                        if (StaticResources.activity_stack.size > 0) {
                            // The last entry of activity_stack is taken as the activity currently
                            // on top.
                            val baseActivity: Activity? = StaticResources.activity_stack!![StaticResources.activity_stack!!.size - 1]
                            if (baseActivity is MainActivityScrollable) {
                                if (baseActivity.isErrorNoConnectionVisible) {
                                    // The refresh runnable runs only while the error view is
                                    // shown, and it runs on that activity's UI thread.
                                    baseActivity.runOnUiThread(baseActivity.RefreshIfNotConnected())
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
