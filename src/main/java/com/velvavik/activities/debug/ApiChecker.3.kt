package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText

import com.velvavik.activities.BaseActivity
import com.velvavik.models.OldVersion
import com.velvavik.models.ScreenShot
import com.velvavik.models.VideoYouTube
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Debug screen that calls single web-service endpoints and reports their field checks through
 * callback.
 */
class ApiChecker : BaseActivity() {

    private var urlInput: EditText? = null
    val debugReceiver = DebugReceiver(null)

    private suspend fun loadOldVersions(appId: Int) = withContext(Dispatchers.IO) {
        val process =
            WSHelper(this@ApiChecker, debugReceiver).oldVersions(appId, 3, 0)
        if (!process.error && process.json != null) {
            // JSONObject throws JSONException when the body is not a JSON object, and nothing in
            // this function catches it.
            val json = JSONObject(process.json!!)
            // A missing "success" key counts as 0, so the response is treated as unsuccessful and
            // nothing is printed.
            val success =
                if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            if (success == 1 && data != null) {
                callback("")
                callback("Fields check result:")
                callback("-------------------")
                for (i in 0 until data.length()) {
                    // Each element's check result sits between two marker lines carrying its
                    // index, for example "------0------", so the output maps back to its array
                    // position.
                    callback("------$i------")
                    callback(
                        OldVersion().checkFieldsOldVersions(
                            data.getJSONObject(i)
                        )
                    )
                    callback("------$i------")
                }
            }
        } else {
            // A 404 is skipped silently, and any other error prints only the error flag, not the
            // status code.
            if (process.error && process.statusCode != 404)
                callback(process.error.toString())
        }
    }

    // Click handlers apply the URL typed in the debug field before running their check.
    private fun onOldVersionsClick(activity: ApiChecker, view: View) {
        // The URL is stored before launch, so it is already in place when the coroutine starts.
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        val scope = CoroutineScope(IO)
        scope.launch {
            activity.loadUpdatableApps(16786)
        }
    }

    private suspend fun loadScreenShots(appId: Int) = withContext(Dispatchers.IO) {
        val process = WSHelper(this@ApiChecker, debugReceiver).getScreenShots(appId)
        if (!process.error && process.json != null) {
            val json = JSONObject(process.json!!)
            val success =
                if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            val appData = if (data!!.length() > 0) data.getJSONObject(0) else null
            if (success == 1) {
                val sc = ScreenShot()
                val d = sc.checkFieldAppScreenshots(appData!!)
                withContext(Dispatchers.Main) {
                    callback(d)
                }
            }
        } else if (process.error && process.statusCode != 404)
            callback(process.error.toString())
    }

    private fun onScreenShotsClick(activity: ApiChecker, view: View) {
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        CoroutineScope(IO).launch {
            activity.loadFloatingApps(16786)
        }
    }

    private suspend fun loadYoutubeVideo(appId: Int) = withContext(IO) {
        val process = WSHelper(this@ApiChecker, debugReceiver)
            .getVideoYoutube(appId)
        if (!process.error && process.json != null) {
            val json = JSONObject(process.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            // This endpoint's "data" is read as a single object, while the other checks read an
            // array.
            val data = if (json.has("data")) json.getJSONObject("data") else null
            if (success == 1) {
                val v = VideoYouTube()
                val d = v.checkFieldAppYoutubeVideos(data!!)
                withContext(Dispatchers.Main) {
                    callback(d)
                }
            }
        } else if (process.error && process.statusCode != 404)
            callback(process.error.toString())
    }

    private fun onYoutubeVideoClick(activity: ApiChecker, view: View) {
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        val scope = CoroutineScope(IO)
        scope.launch {
            activity.fetchAppLanguages(16786)
        }
    }

    private suspend fun loadCategories() = withContext(IO, {
        val process = WSHelper(this@ApiChecker, debugReceiver).getCategories()
        if (!process.error && process.json != null) {
            val json = JSONObject(process.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            if (success == 1 && data != null) {
                withContext(Dispatchers.Main) {
                    // The whole categories array is printed as raw JSON instead of being
                    // field-checked.
                    callback(data.toString())
                }
            }
        } else if (process.error && process.statusCode != 404) {
            callback(process.error.toString())
        }
    })

    private fun onCategoriesClick(activity: ApiChecker, view: View) {
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        val scope = CoroutineScope(IO)
        scope.launch {
            activity.loadAppAbis(846570)
        }
    }
}
