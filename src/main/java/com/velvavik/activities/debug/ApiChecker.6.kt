package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.Permission
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Debug screen that calls web-service endpoints and writes each check result as a new line in a
 * scrolling console.
 */
class ApiChecker : BaseActivity() {

    private var consoleDetails: TextView? = null
    private var consoleScroll: ScrollView? = null
    private var urlInput: EditText? = null

    private var debugReceiver = DebugReceiver(null)

    private suspend fun checkPermissions(requestId: Int) {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val permissions = WSHelper(global, debugReceiver).getPermissions(
                requestId
            )
            if (!permissions.error && permissions.json != null) {
                val json = JSONObject(permissions.json!!)
                // A reply without "success" counts as 0, so nothing is printed for it.
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (!json.isNull("data")) json.getJSONObject("data") else null
                // Stays null unless success is 1 and "data" holds a non-null "permissions_concern"
                // array; only its first entry is checked.
                val appBeans =
                    if (success == 1 && (data != null) && !data.isNull("permissions_concern")
                    ) data.getJSONArray(
                        "permissions_concern"
                    ) else null
                val appInfo =
                    if (appBeans!!.length() > 0) appBeans.getJSONObject(0) else null
                if (success == 1) {

                    val permission = Permission()
                    val textFound = permission.checkAppPermissions(appInfo!!)

                    // The TextView may only be changed on the main thread, so the append leaves
                    // the IO dispatcher first.
                    withContext(Dispatchers.Main) {
                        global.consoleDetails?.append("\n$textFound")
                    }
                }

            } else if (permissions.error && permissions.statusCode != 404) {
                callback(permissions.error.toString())
            }
        }
    }

    private suspend fun checkPositivesList(positivesId: String) {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val positives = WSHelper(global, debugReceiver)
                .getPositivesList(positivesId)

            if (!positives.error && positives.json != null) {
                val json = JSONObject(positives.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                if (success == 1) {
                    withContext(Dispatchers.Main) {
                        global.callback("Positives list check result:")
                    }
                }
            } else if (positives.error && positives.statusCode != 404) {
                callback(positives.error.toString())
            }
        }
    }

    private suspend fun runProgramDayCheck() {
        // Awaiting the async block keeps this function suspended until the message has been handed
        // to callback.
        GlobalScope.async {
            withContext(Dispatchers.IO) {
                this@ApiChecker.callback("Program of the day check result:")
            }
        }.await()
    }

    private suspend fun checkRecentByCategory() {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val apps = WSHelper(global, debugReceiver).getRecentByCategory(521, 3, 0)

            if (!apps.error && apps.json != null) {
                val json = JSONObject(apps.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONArray("data") else null

                // Output starts only for success 1 with a "data" array; an empty array prints just
                // the header lines.
                if (success == 1 && (data != null)) {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    // Each entry is checked with a fresh AppInfo and framed by its index, so with
                    // three entries the markers run from "------0------" to "------2------".
                    for (i in 0..<data.length()) {
                        callback("------$i------")
                        val appInfo = AppInfo()
                        val fieldsFilteredFound = appInfo.checkFieldsAppInList(
                            data.getJSONObject(i)
                        )
                        callback(fieldsFilteredFound)
                        callback("------$i------")
                    }
                }
            }
        }
    }

    private suspend fun checkRecentFeatured() {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val apps = WSHelper(global, debugReceiver).getRecentFeatured(3, 0)

            if (!apps.error && apps.json != null) {
                val json = JSONObject(apps.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONArray("data") else null

                if (success == 1 && (data != null)) {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    for (i in 0..<data.length()) {
                        callback("------$i------")
                        val appInfo = AppInfo()
                        val fieldsFilteredFound = appInfo.checkFieldsAppInList(
                            data.getJSONObject(i)
                        )
                        callback(fieldsFilteredFound)
                        callback("------$i------")
                    }
                }
            }
        }
    }


    /**
     * Posts through runOnUiThread so IO coroutines can write to the console; calls from the main
     * thread run at once, others are queued and appended in call order.
     */
    internal fun callback(message: String) {
        val r = MyRunnable(message)
        this.runOnUiThread(r)
    }

    inner class MyRunnable(private val message: String) : Runnable {

        override fun run() {
            // consoleDetails must be bound before any callback runs, or this throws.
            consoleDetails!!.append("\n$message")
        }

    }

    companion object {
        // Entry points used by the click listeners.
        @JvmStatic
        fun onSetUrlAndCheckEeaButtonClick(f: ApiChecker, view: View) {
            saveUrlAndRunPositiveCheck(f, view)
        }

        @JvmStatic
        fun onCheckU0ButtonClick(f: ApiChecker, view: View) {
            onCheckU0Clicked(f, view)
        }

        @JvmStatic
        fun onTestU1ButtonClick(f: ApiChecker, view: View) {
            onTestU1Click(f, view)
        }

        @JvmStatic
        fun onSaveUrlAndRunCheckClick(f: ApiChecker, view: View) {
            saveUrlAndRunCheck(f, view)
        }

        @JvmStatic
        fun onCheckProgramDayButtonClick(f: ApiChecker, view: View) {
            onCheckProgramDayClick(f, view)
        }

        @JvmStatic
        private fun saveUrlAndRunChildrenCheck(f: ApiChecker, view: View) {
            // The typed URL is stored before the coroutine starts, so the check launched below
            // runs after it is saved.
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            // A new scope per click is not tied to the activity, so the check keeps running if the
            // screen closes.
            val job = CoroutineScope(Dispatchers.IO)
            job.launch {
                f.checkChildren()
            }
        }

        @JvmStatic
        private fun saveUrlAndRunNpgCheck(f: ApiChecker, view: View) {
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            val job = CoroutineScope(Dispatchers.IO)
            job.launch {
                f.fetchNpgStableVersions()
            }
        }

        @JvmStatic
        private fun clearConsole(f: ApiChecker, view: View) {
            // Drops all earlier output, including lines from checks still running.
            f.consoleDetails!!.text = ""
        }

        @JvmStatic
        private fun scrollConsoleToTop(f: ApiChecker, view: View) {
            // The safe call does nothing while the scroll view is unbound.
            f.consoleScroll?.fullScroll(View.FOCUS_UP)
        }

        @JvmStatic
        private fun scrollConsoleToBottom(f: ApiChecker, view: View) {
            f.consoleScroll?.fullScroll(View.FOCUS_DOWN)
        }
    }
}
