package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.User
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

/**
 * Debug screen that sends single requests to the URL typed in urlInput and passes each parsed
 * result, or an error string, to callback.
 */
class ApiChecker : BaseActivity() {

    private var urlInput: EditText? = null
    var debugReceiver: DebugReceiver = DebugReceiver(null)

    fun onUrlButtonClick(checker: ApiChecker, view: View) {
        onOldVersionsClick(checker, view)
    }

    private suspend fun checkExchangeChecksum(g: String, h: String) {
        withContext(Dispatchers.IO) {
            val checker = this@ApiChecker
            val json = WSHelper(checker, debugReceiver).exchangeChecksum(g, h)

            // A missing "success" counts as 0, so only an explicit 1 with a "data" object reaches
            // callback; any other reply is dropped without a report.
            if (!json.error && json.json != null) {
                val json1 = json.json!!
                val obj = JSONObject(json1)
                var success = 0
                if (obj.has("success")) {
                    success = obj.getInt("success")
                }
                var data: JSONObject? = null
                if (obj.has("data")) {
                    data = obj.getJSONObject("data")
                }

                if (success == 1 && data != null) {
                    val s = User().checkExchangeChecksumFieldsInfo(data)
                    // The result is handed to callback on the main thread, because the request and
                    // parsing run on IO.
                    withContext(Dispatchers.Main) {
                        checker.callback(s)
                    }
                }
            } else if (json.error && json.statusCode != 404) {
                checker.callback(json.error.toString())
            }
        }
    }

    // Runs the work in a global async job and waits for it to finish
    private suspend fun runAsyncAbis(g: Int) {
        GlobalScope.async {
            withContext(Dispatchers.IO) {
                loadAppAbis(g)
            }
        }.await()
    }

    private suspend fun loadAppAbis(g: Int) {
        withContext(Dispatchers.IO) {
            val checker = this@ApiChecker
            val appAbis = WSHelper(checker, debugReceiver).getAppAbis(g)

            if (!appAbis.error && appAbis.json != null) {
                val json = appAbis.json!!
                val obj = JSONObject(json)

                val success = if (obj.has("success")) obj.getInt("success") else 0

                // isNull is true for a missing key and for an explicit JSON null, so either case
                // leaves data null.
                val data: JSONObject? = if (obj.isNull("data")) null else obj.getJSONObject("data")
                var abis: JSONArray? = null
                if (success == 1 && data != null && !data.isNull("abis")) abis = data.getJSONArray(
                    "abis"
                )

                var first: JSONObject? = null
                if (abis!!.length() > 0) first = abis.getJSONObject(0)

                if (success == 1) {
                    val info = AppInfo()
                    // Only the first entry of the "abis" array is checked.
                    val s = info.checkFieldAppLanguagesAndAbis(first!!)
                    withContext(Dispatchers.Main) {
                        checker.callback(s)
                    }
                }
            } else if (appAbis.error && appAbis.statusCode != 404) {
                checker.callback(appAbis.error.toString())
            }
        }
    }

    private fun onLoginTestClick(f: ApiChecker, view: View) {
        // The shared debug URL is set before the launch so the request goes to the address typed
        // in now.
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            f.loginAndLoadUser("testApiChecker0", "testApiChecker0")
        }
    }

    private fun onSignupTestClick(f: ApiChecker, view: View) {
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkSignup()
        }
    }

    private fun onRecoverPasswordTestClick(f: ApiChecker, view: View) {
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkRecoverPassword("tester@mail.example", "tester@mail.example")
        }
    }

    private fun onRequestInEeaTestClick(f: ApiChecker, view: View) {
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkRequestInEea()
        }
    }

    private fun applyDebugUrl(f: ApiChecker, view: View) {
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkInitUrl(13211)
        }
    }

}
