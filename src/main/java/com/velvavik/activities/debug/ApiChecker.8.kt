package com.velvavik.activities.debug

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.velvavik.R
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Debug screen that runs API calls and sends a field-check report for each returned item through
 * callback.
 */
class ApiChecker : BaseActivity() {

    // === FIELDS ===
    var debugReceiver: DebugReceiver = DebugReceiver(null)
    private var urlEditText: EditText? = null

    private fun setupRunAllButton() {
        // The companion handlers have no instance of their own, so the activity is passed in
        // explicitly.
        findViewById<Button>(R.id.bt_run_all).setOnClickListener { view -> onRunAllClick(this, view) }
    }

    private suspend fun checkTopByCategory() {

        // Blocking network calls and JSON parsing run on the IO dispatcher.
        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val respuesta = wsHelper.getTopByCategory(523, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                // A malformed body throws JSONException here, and this method does not catch it.
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                // result starts at 0, so a body without "success" reports nothing, just like an
                // explicit failure.
                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    // Each item's report is framed by its zero-based index, for example
                    // "------0------" before and after the first item.
                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        callback(AppInfo().checkFieldsAppInList(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    private suspend fun checkTopByChildCategory() {

        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            var childCategoryId = -1
            var respuesta = wsHelper.getCategoryChildren(523)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                if (json.has("data")) {
                    val data = json.getJSONArray("data")
                    // Throws JSONException when "data" is an empty array. If this lookup fails or
                    // "data" is absent, childCategoryId stays -1.
                    childCategoryId = data.getJSONObject(0).getInt("id")
                }
            }

            // Sent even when the lookup above failed, so the id can still be -1 here.
            respuesta = wsHelper.getTopByChildCategory(childCategoryId, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        callback(AppInfo().checkFieldsAppInList(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    private suspend fun checkTopByFloatingCategory() {

        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            var childCategoryId = -1
            var respuesta = wsHelper.getFloatingCategories()

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                if (json.has("data")) {
                    val data = json.getJSONArray("data")
                    // Same rules as in checkTopByChildCategory: an empty "data" array throws, and
                    // a failed lookup leaves the id at -1.
                    childCategoryId = data.getJSONObject(0).getInt("id")
                }
            }

            respuesta = wsHelper.getTopByFloatingCategory(childCategoryId, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        callback(AppInfo().checkFieldsAppInList(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    private suspend fun checkSimilars(appId: Int) {

        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val respuesta = wsHelper.similars(appId, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        // Similars are checked with checkFieldsSimilars, not the list check that
                        // the top-list methods use.
                        callback(AppInfo().checkFieldsSimilars(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    private suspend fun checkRecoverPassword(username: String, email: String) {

        withContext(Dispatchers.IO) {

            var result = 0
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val respuesta = wsHelper.recoverPasswordMail(username, email)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (result == 1) {

                    // Only ShowSuccessCount runs on the main thread; the request and parsing stay
                    // on IO.
                    withContext(Dispatchers.Main) {
                        ShowSuccessCount(result)
                    }
                }

            } else if (respuesta.error && respuesta.statusCode != 404) {
                // Reached only when the request failed with a status other than 404. A 404
                // produces no output.
                callback(respuesta.error.toString())
            }
        }
    }

    companion object {
        // === CLICK LISTENERS ===
        private fun onFloatingClick(checker: ApiChecker, v: View?) {
            with(checker) {
                // Throws if urlEditText was never assigned. The value is stored before the
                // coroutine starts, so it is set before this check builds its WSHelper.
                Constantes.setUrlDebug(urlEditText!!.text.toString())

                // Each click starts its own coroutine in a new scope, so repeated clicks run
                // checks at the same time.
                CoroutineScope(Dispatchers.IO).launch {
                    checkTopByFloatingCategory()
                }
            }
        }

        /**
         * Forwards to onTestL2Click and does no work of its own.
         */
        fun onRecoverClick(checker: ApiChecker, v: View) {
            onTestL2Click(checker, v)
        }

        fun onChildCategoryClick(checker: ApiChecker, v: View) {
            runRecoverClick(checker, v)
        }

        private fun onCategoryClick(checker: ApiChecker, v: View?) {
            with(checker) {
                Constantes.setUrlDebug(urlEditText!!.text.toString())

                CoroutineScope(Dispatchers.IO).launch {
                    checkTopByCategory()
                }
            }
        }

        fun onSimilarsClick(checker: ApiChecker, v: View) {
            runChildCategoryClick(checker, v)
        }

        /**
         * Forwards to onFetchWithKeyClick.
         */
        fun onRunAllClick(checker: ApiChecker, v: View) {
            onFetchWithKeyClick(checker, v)
        }
    }

}
