package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.ReportVT
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Debug screen that calls the web service endpoints and checks the fields of their responses.
class ApiChecker : BaseActivity() {
    internal var debugReceiver: DebugReceiver = DebugReceiver(null)
    private var urlEditText: EditText? = null

    companion object {
        @JvmStatic
        fun onFloatingCheckClick(checker: ApiChecker, view: View) = onScreenShotsCheckClick(checker, view)

        @JvmStatic
        fun onCheckButtonClick(checker: ApiChecker, view: View) = onSetUrlAndRequestUserClick(checker, view)

        private fun onOldVersionsCheckClick(checker: ApiChecker, view: View) {
            // Copy the typed URL into the shared Constantes.urlDebug before launching, so the
            // request started next uses the value typed at click time. The !! requires urlEditText
            // to be set by then.
            Constantes.setUrlDebug(checker.urlEditText!!.text.toString())
            // This scope is not tied to the activity, so the request keeps running after the
            // screen is closed.
            CoroutineScope(Dispatchers.IO).launch { checker.loadOldVersions(16786) }
        }

        private fun onYoutubeVideoCheckClick(checker: ApiChecker, view: View) {
            Constantes.setUrlDebug(checker.urlEditText!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.loadYoutubeVideo(723451) }
        }

        private fun onScreenShotsCheckClick(checker: ApiChecker, view: View) {
            Constantes.setUrlDebug(checker.urlEditText!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.loadScreenShots(723451) }
        }

        private fun onVirusReportCheckClick(checker: ApiChecker, view: View) {
            Constantes.setUrlDebug(checker.urlEditText!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.loadVirusReport(4177593) }
        }
    }

    private suspend fun loadCategoryChildren() {
        // Callers already launch on IO, but switching here keeps parsing off the main thread
        // whichever dispatcher calls this.
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultChildren = wsHelper.getCategoryChildren(523)
            if (!wsResultChildren.error && wsResultChildren.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultChildren.json!!)
                // A missing "success" key leaves success at 0, so the response counts as failed
                // and nothing is shown.
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                val categories: JSONArray? = if (jsonObjectResponse.has("data"))
                    jsonObjectResponse.getJSONArray("data") else null
                if (success == 1 && categories != null) {
                    // Parsing stays on IO; only the checker is built on the main thread.
                    withContext(Dispatchers.Main) {
                        CategoryListChecker(categories, this@ApiChecker)
                    }
                }
            } else if (wsResultChildren.error && wsResultChildren.statusCode != 404) {
                    callback(wsResultChildren.error.toString())
                }
        }
    }

    private suspend fun loadVirusReport(appId: Int) {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultVirusReport = wsHelper.getVirusReport(appId)
            if (!wsResultVirusReport.error && wsResultVirusReport.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultVirusReport.json!!)
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                var dataMoment = if (jsonObjectResponse.has("data")) {
                    jsonObjectResponse.getJSONObject("data") } else { null }
                // When data holds a nested "report" object, that object is checked instead of data
                // itself.
                if (dataMoment!!.has("report")) {
                    dataMoment = dataMoment.getJSONObject("report") }
                if (success == 1) {
                    val reportVT = ReportVT()
                    val precisionEntries = reportVT.checkFieldsVirusReport(dataMoment!!)
                    withContext(Dispatchers.Main) {
                        LogFieldsResult(this@ApiChecker, precisionEntries)
                    }
                }
            } else if (wsResultVirusReport.error && wsResultVirusReport.statusCode != 404) {
                callback(wsResultVirusReport.error.toString())
            }

        }
    }

    private suspend fun loadFloatingCategories() {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultFC = wsHelper.getFloatingCategories()
            if (!wsResultFC.error && wsResultFC.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultFC.json!!)
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                // getJSONArray throws if data exists but is not an array, which ends this
                // coroutine.
                val categories: JSONArray? = if (jsonObjectResponse.has("data")) {
                    jsonObjectResponse.getJSONArray("data")
                } else { null }
                if (success == 1 && categories != null) {
                    withContext(Dispatchers.Main) {
                        CheckCategories(categories, this@ApiChecker)
                    }
                }
            } else if (wsResultFC.error && wsResultFC.statusCode != 404) {
                callback(wsResultFC.error.toString())
            }
        }
    }

    private suspend fun loadIdProgram(lookupKey: String, lookupExtra: String) {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultId = wsHelper.getIdProgram(lookupKey, lookupExtra)
            if (!wsResultId.error && wsResultId.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultId.json!!)
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                val dataObjectId: JSONObject? = if (jsonObjectResponse.has("data")) {
                    jsonObjectResponse.getJSONObject("data")
                } else { null }
                if (success == 1 && dataObjectId != null) {
                    // The AppInfo instance is used only to check the fields of data. The results
                    // are logged as plain fields, not through LogFieldsResult.
                    val appInfo = AppInfo()
                    val idProgramEntries = appInfo.checkFieldIdProgram(dataObjectId)
                    withContext(Dispatchers.Main) {
                        LogPlainFieldsResult(this@ApiChecker, idProgramEntries)
                    }
                }
            } else if (wsResultId.error && wsResultId.statusCode != 404) {
                callback(wsResultId.error.toString())
            }
        }
    }
}
