package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Debug click handlers and the coroutine helpers that fetch, check and report API results.
class ApiChecker : BaseActivity() {
    private var urlInput: EditText? = null
    var debugReceiver: DebugReceiver = DebugReceiver(null)

    // Runs the check for the given key on the IO dispatcher and waits for it to finish
    private suspend fun fetchByStringKey(key: String) {
        GlobalScope.async {
            withContext(Dispatchers.IO) {
                CheckIdProgram(key)
            }
        }.await()
    }

    private suspend fun fetchAppLanguages(ID: Int) {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val fileJsonResponse = wsHelper.getAppLanguages(ID)

            // Parsing only happens when there is no error and a body. Otherwise the else branch
            // runs, where a 404 is dropped silently.
            if (!fileJsonResponse.error && fileJsonResponse.json != null) {
                val jsonResponse = JSONObject(fileJsonResponse.json!!)
                var success = 0
                var jsonData: JSONObject? = null
                var jsonArray: JSONArray? = null

                var JObjeto: JSONObject? = null

                // If "success" is missing it stays 0, so that response never produces a report.
                if (jsonResponse.has("success")) {
                    success = jsonResponse.getInt("success")
                }

                if (!jsonResponse.isNull("data")) {
                    jsonData = jsonResponse.getJSONObject("data")
                }

                // Both "success" equal to 1 and a non-null "data" are needed before "languages" is
                // read.
                if (success == 1 && jsonData != null && !jsonData.isNull("languages")) {
                    jsonArray = jsonData.getJSONArray("languages")
                }

                // Only the first "languages" entry is checked. An empty array leaves JObjeto null,
                // so nothing is reported.
                if (jsonArray != null && jsonArray.length() > 0) {
                    JObjeto = jsonArray.getJSONObject(0)
                }

                if (success == 1 && JObjeto != null)  {
                    val item = AppInfo()

                    val s2 = item.checkFieldAppLanguagesAndAbis(JObjeto)

                    // The report runs on the main dispatcher, while the request and parsing stay
                    // on IO.
                    withContext(Dispatchers.Main) {
                        FieldsTest().ReportFieldsAlt(this@ApiChecker, s2)
                    }
                }
            } else {
                // Ignorar o erro 404
                if (fileJsonResponse.error && fileJsonResponse.statusCode != 404) {
                    // Error is always true in this branch, so the callback receives the string
                    // "true" rather than the status code.
                    callback(fileJsonResponse.error.toString())
                }
            }
        }
    }

    private suspend fun fetchNpgDevices() {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val fileJsonResponse = wsHelper.getNpgDevices()

            if (!fileJsonResponse.error && fileJsonResponse.json != null) {
                // The body must be a top-level JSON array. An object body makes the JSONArray
                // constructor throw here.
                val allDevices = JSONArray(fileJsonResponse.json!!)
                withContext(Dispatchers.Main) {
                    this@ApiChecker.CheckNpgStableAppsFields(allDevices)
                }
            } else {
                // Ignorar o erro 404 somente para a requisição de devices
                if (fileJsonResponse.error && fileJsonResponse.statusCode != 404) {
                    // Error is always true in this branch, so the callback receives "true".
                    callback(fileJsonResponse.error.toString())
                }
            }
        }
    }

    private suspend fun fetchNpgStableVersions() {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val fileJsonResponse = wsHelper.getNpgStableVersions()

            if (!fileJsonResponse.error && fileJsonResponse.json != null) {
                val allVersions = JSONArray(fileJsonResponse.json!!)
                withContext(Dispatchers.Main) {
                    ReportNpgVersion(allVersions)
                }
            } else {
                // Ignorar o erro 404 somente para a requisição de versões
                if (fileJsonResponse.error && fileJsonResponse.statusCode != 404) {
                    // Error is always true in this branch, so the callback receives "true".
                    callback(fileJsonResponse.error.toString())
                }
            }
        }
    }

    companion object {
        fun onAppLanguagesClick(checker: ApiChecker, view: View) {
            runAppLanguagesCheck(checker, view)
        }

        private fun onFetchUrlByFileIdClick(f: ApiChecker, view: View) {
            // The debug URL is read from the input before the coroutine starts, so the request
            // uses the text as it was at click time. A null urlInput throws here on the calling
            // thread.
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                f.checkUrlByFileId("4179255")
            }
        }

        private fun onFetchUrlClick(f: ApiChecker, view: View) {
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                f.fetchUrlByFileId("4179255")
            }
        }

        fun onNpgVersionsClick(checker: ApiChecker, view: View) {
            onCategoriesClick(checker, view)
        }

        fun onNpgDevicesClick(checker: ApiChecker, view: View) {
            loadNpgDevices(checker, view)
        }

        fun onChildrenCategoriesClick(checker: ApiChecker, view: View) {
            onCheckR0Clicked(checker, view)
        }

        private fun onFetchWithKeyClick(f: ApiChecker, view: View) {
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                f.checkItemByKey("970107d9be347119")
            }
        }

        private fun loadNpgDevices(checker: ApiChecker, view: View) {
            // The URL is stored before the launch, so fetchNpgDevices sees the value typed at
            // click time.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.fetchNpgDevices()
            }
        }

    }
}
