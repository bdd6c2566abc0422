/*
 * Receives tracking result codes through a ResultReceiver and, while the app is in the foreground,
 * forwards them to the topmost activity in StaticResources.activity_stack. Codes 600 and 601 mark
 * the start and end of tracking for Updates and MyApps, while TvMyAppsActivity reacts only to 601.
 * Code 602 makes MainActivityScrollable or AppDetailActivity reload its app details. The bundle is
 * never read.
 */
package com.velvavik.receivers

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.MyApps
import com.velvavik.activities.Updates
import com.velvavik.tv.ui.activity.TvMyAppsActivity
import com.velvavik.util.StaticResources

class TrackingResultReceiver(handler: Handler?) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, bundle: Bundle?) {
        if (UptodownApp.isForeground() && StaticResources.activity_stack!!.size > 0) {
            val baseActivity: Activity? =
                StaticResources.activity_stack?.get(StaticResources.activity_stack!!.size - 1)
            // Each branch handles only its listed codes; for example, 602 reaching Updates does
            // nothing.
            if (baseActivity is Updates) {
                when (resultCode) {
                    STARTING_TRACK -> baseActivity.runOnUiThread(baseActivity.ExecuteIniTracking())
                    END_TRACK -> baseActivity.runOnUiThread(baseActivity.ExecuteEndTracking())
                }
            } else if (baseActivity is MyApps) {
                when (resultCode) {
                    STARTING_TRACK -> baseActivity.runOnUiThread(baseActivity.ExecuteIniTracking())
                    END_TRACK -> baseActivity.runOnUiThread(baseActivity.ExecuteEndTracking())
                }
            } else if (baseActivity is TvMyAppsActivity) {
                when (resultCode) {
                    END_TRACK -> baseActivity.runOnUiThread(baseActivity.ExecuteEndTracking())
                }
            } else if (baseActivity is MainActivityScrollable) {
                when (resultCode) {
                    // Called directly rather than through runOnUiThread, so it runs on whatever
                    // thread ResultReceiver delivers on: the given handler's thread, or the
                    // sender's thread when the handler is null.
                    END_TRACK_BETA -> baseActivity.reloadAppDetailsFragment()
                }
            } else if (baseActivity is AppDetailActivity) {
                if (resultCode == END_TRACK_BETA) {
                    baseActivity.reloadFragment()
                }
            }
        }
    }

    /**
     * Senders must use these same numbers, since any other code is silently ignored.
     */
    companion object {
        private const val END_TRACK = 601
        private const val STARTING_TRACK = 600
        private const val END_TRACK_BETA = 602
    }
}
