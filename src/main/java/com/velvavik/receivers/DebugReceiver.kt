/*
 * Forwards results to a debug screen on top of the activity stack. RESULT_CODE_MSG carries text
 * under the "msg" key, and RESULT_CODE_CLEAN asks the screen to clear. Console and ApiChecker
 * receive the same runnables on their UI thread. Results are dropped when the app is not in the
 * foreground, the stack is empty, or another activity is on top.
 */
package com.velvavik.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import com.velvavik.UptodownApp
import com.velvavik.activities.debug.ApiChecker
import com.velvavik.activities.debug.Console
import com.velvavik.util.StaticResources

class DebugReceiver(handler: Handler?) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (UptodownApp.isForeground() && StaticResources.activity_stack!!.isNotEmpty()) {
            val activity = StaticResources.activity_stack!![StaticResources.activity_stack!!.size - 1]
            if (activity is Console) {
                // A message result without a bundle, or without a "msg" string, is ignored.
                if (resultCode == RESULT_CODE_MSG && resultData != null) {
                    val msg = resultData.getString("msg")
                    if (msg != null) {
                        activity.runOnUiThread(activity.MyRunnable(msg))
                    }
                } else if (resultCode == RESULT_CODE_CLEAN) {
                    activity.runOnUiThread(activity.RunnableClean())
                }
            } else if (activity is ApiChecker) {
                if (resultCode == RESULT_CODE_MSG && resultData != null) {
                    val msg = resultData.getString("msg")
                    if (msg != null) {
                        activity.runOnUiThread(activity.MyRunnable(msg))
                    }
                } else if (resultCode == RESULT_CODE_CLEAN) {
                    activity.runOnUiThread(activity.RunnableClean())
                }
            }
        }
    }

    companion object {
        const val RESULT_CODE_MSG = 137
        const val RESULT_CODE_CLEAN = 136
    }
}
