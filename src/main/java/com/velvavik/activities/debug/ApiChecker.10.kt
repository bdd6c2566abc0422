package com.velvavik.activities.debug

import android.view.View
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.FileInDownload
import com.velvavik.models.User
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.WSHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Debug screen that calls the web service for top, featured, search, signup and
// URL-by-file-id results and reports the fields found in each response.
class ApiChecker: BaseActivity() {
    /**
     * A single receiver instance is passed to every WSHelper this screen creates.
     */
    private var debugReceiver: DebugReceiver = DebugReceiver(null)

    //region Handlers
    companion object Handlers
    {
        // @JvmStatic exposes these handlers as static methods on ApiChecker, so Java code can call
        // them without going through the companion.
        @JvmStatic
        fun onTopClick(checker: ApiChecker, v: View)
        {
            applyDebugUrl2(checker, v)
        }

        @JvmStatic
        fun onTopFeaturedClick(checker: ApiChecker, v: View)
        {
            handleTopFeaturedClick(checker, v)
        }

        @JvmStatic
        fun onScreenShotsClick(checker: ApiChecker, v: View)
        {
            handleScreenShotsClick(checker, v)
        }

        @JvmStatic
        fun onUrlByFileIdClick(checker: ApiChecker, v: View)
        {
            runUrlByFileIdCheck(checker, v)
        }
    }
    //endregion

    private suspend fun checkSearch(query: String): Unit = withContext(Dispatchers.IO)
    {
        val helper = WSHelper(this@ApiChecker, debugReceiver)
        val respuesta = helper.search(query, 3, 0)
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                // Malformed JSON throws a JSONException from here, and nothing in this method
                // catches it.
                val json = JSONObject(respuesta.json!!)
                // A missing "success" counts as 0, so the response is silently ignored.
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONObject("data") else null
                // This is evaluated before the success check, so a body without "data" throws
                // whatever "success" says.
                val results = if (data!!.has("results")) data.getJSONArray("results") else null
                if (success == 1)
                {
                    withContext(Dispatchers.Main)
                    {
                        if (results != null)
                        {
                            // An empty "results" array reports nothing, with no header or notice.
                            for (i in 0 until results.length())
                            {
                                callback(AppInfo().checkFieldsAppInList(results.getJSONObject(i)))
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A 404 counts as "nothing found" and is not reported. Other errors report only the
            // boolean error flag as text.
            if (respuesta.statusCode != 404)
            {
                callback(respuesta.error.toString())
            }
        }
    }

    private suspend fun checkUrlByFileId(file_id: String): Unit = withContext(Dispatchers.IO)
    {
        val helper = WSHelper(this@ApiChecker, debugReceiver)
        val respuesta = helper.getUrlByFileIdResume(file_id)
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                val json = JSONObject(respuesta.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONObject("data") else null
                if (success == 1)
                {
                    val file = FileInDownload()
                    // This runs only once success is 1, and a body that has no "data" then throws.
                    val dataFields = file.checkFieldsDownloadUrlByFileId(data!!)
                    withContext(Dispatchers.Main)
                    {
                        callback(dataFields)
                    }
                }
            }
        }
        else
        {
            if (respuesta.statusCode != 404)
            {
                callback(respuesta.error.toString())
            }
        }
    }

    private suspend fun checkTop(): Unit = withContext(Dispatchers.IO)
    {
        val wrh = WSHelper(this@ApiChecker, debugReceiver)
        val payload = wrh.getTop(3, 0)
        if (!payload.error && payload.json != null)
        {
            val json = JSONObject(payload.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            if (success == 1)
            {
                if (data != null)
                {
                    // The blank line and header separate this run from earlier output. Each item
                    // is bracketed by its index, e.g. "------0------", so its field report can be
                    // told apart.
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    for (i in 0 until data.length())
                    {
                        callback("------$i------")
                        val ai = AppInfo()
                        val dataStr = data.getJSONObject(i)
                        val fields = ai.checkFieldsAppInList(dataStr)
                        callback(fields)
                        callback("------$i------")
                    }
                }
            }
        }
        else
        {
            // This branch is also reached when there was no error but the body was null. The error
            // test keeps that case silent, so only real failures get reported.
            if (payload.error && payload.statusCode != 404)
            {
                callback(payload.error.toString())
            }
        }
    }

    private suspend fun checkTopFeatured(): Unit = withContext(Dispatchers.IO)
    {
        val wrh = WSHelper(this@ApiChecker, debugReceiver)
        val payload = wrh.getTopFeatured(3, 0)
        if (!payload.error && payload.json != null)
        {
            val json = JSONObject(payload.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            if (success == 1)
            {
                if (data != null)
                {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    for (i in 0 until data.length())
                    {
                        callback("------$i------")
                        val ai = AppInfo()
                        val dataStr = data.getJSONObject(i)
                        val fields = ai.checkFieldsAppInList(dataStr)
                        callback(fields)
                        callback("------$i------")
                    }
                }
            }
        }
        else
        {
            if (payload.error && payload.statusCode != 404)
            {
                callback(payload.error.toString())
            }
        }
    }

    private suspend fun checkTopFeaturedByCategory(): Unit = withContext(Dispatchers.IO)
    {
        val wrh = WSHelper(this@ApiChecker, debugReceiver)
        // The category id 525 and the arguments 3 and 0 are fixed, so every run checks the same
        // request.
        val respuesta = wrh.getTopFeaturedByCategory(525, 3, 0)
        // Unlike the other checks, this one has no else branch, so request errors are not reported
        // at all.
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                val json = JSONObject(respuesta.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONArray("data") else null
                if (success == 1)
                {
                    if (data != null)
                    {
                        callback("")
                        callback("Fields check result:")
                        callback("-------------------")
                        for (i in 0 until data.length())
                        {
                            callback("------$i------")
                            val ai = AppInfo()
                            val dataStr = data.getJSONObject(i)
                            val fields = ai.checkFieldsAppInList(dataStr)
                            callback(fields)
                            callback("------$i------")
                        }
                    }
                }
            }
        }
    }

    private suspend fun checkSignup(): Unit = withContext(Dispatchers.IO)
    {
        val time = System.currentTimeMillis().toString()
        // Keeps the last six digits of the millisecond clock, so a clock ending in ...987654 gives
        // the user, email and password "devtest987654". The tag repeats every 1,000,000 ms, so
        // signups about 16.7 minutes apart can reuse the same credentials.
        val tag = time.substring(time.length - 6)
        val username = "devtest$tag"
        val email = "devtest$tag@mail.example"
        val password = "devtest$tag"
        val helper = WSHelper(this@ApiChecker, debugReceiver)
        val respuesta = helper.signup(username, password, email)
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                val json = JSONObject(respuesta.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONObject("data") else null
                // udata is null when either "data" or "data.udata" is absent, and then nothing is
                // reported even on success.
                val udata = if (data != null)
                {
                    if (data.has("udata")) data.getJSONObject("udata") else null
                }
                else
                {
                    null
                }
                if (success == 1)
                {
                    if (udata != null)
                    {
                        val user = User().checkFieldsUserInfo(udata)
                        // The field check runs on IO, and only the callback is moved to the main
                        // thread.
                        withContext(Dispatchers.Main)
                        {
                            callback(user)
                        }
                    }
                }
            }
        }
        else
        {
            if (respuesta.statusCode != 404)
            {
                callback(respuesta.error.toString())
            }
        }
    }
}
