package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.FileInDownload
import com.velvavik.models.User
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiChecker : BaseActivity() {

    /**
     * One receiver instance is handed to every WSHelper this activity creates.
     */
    var debugReceiver : DebugReceiver = DebugReceiver(null)

    // region urlInput (url del input)
    private var urlInput: EditText? = null
    // endregion

    companion object {

        // region onFileUrlButtonClick (1) -> runAllChecks
        @JvmStatic
        fun onFileUrlButtonClick(checker: ApiChecker, view: View) {
            // Each public @JvmStatic handler only forwards to its target, with the same checker
            // and view.
            runAllChecks(checker, view)
        }
        // endregion

        // region onPackageUrlButtonClick (2) -> runPackageUrlCheck
        @JvmStatic
        fun onPackageUrlButtonClick(checker: ApiChecker, view: View) {
            runPackageUrlCheck(checker, view)
        }
        // endregion

        // region onLoginButtonClick (3) -> onFetchUrlByFileIdClick
        @JvmStatic
        fun onLoginButtonClick(checker: ApiChecker, view: View) {
            onFetchUrlByFileIdClick(checker, view)
        }
        // endregion

        // region onCheckUrlButtonClick (4) -> applyDebugUrl
        @JvmStatic
        fun onCheckUrlButtonClick(checker: ApiChecker, view: View) {
            applyDebugUrl(checker, view)
        }
        // endregion

        // region onOptionsButtonClick (5)  -> onTestP2Click
        @JvmStatic
        fun onOptionsButtonClick(checker: ApiChecker, view: View) {
            onTestP2Click(checker, view)
        }
        // endregion

        // region onRequestButtonClick (6) -> onFloatingClick
        @JvmStatic
        fun onRequestButtonClick(checker: ApiChecker, view: View) {
            onFloatingClick(checker, view)
        }
        // endregion

        // region onEeaButtonClick (7) -> saveUrlAndRunT1Check
        @JvmStatic
        fun onEeaButtonClick(checker: ApiChecker, view: View) {
            saveUrlAndRunT1Check(checker, view)
        }
        // endregion

        // region onSetUrlAndLaunchClick (8)  -> onSetUrlAndLaunchClick
        private fun onSetUrlAndLaunchClick(checker: ApiChecker, view: View) {
            // The typed URL is stored before the coroutine starts, so it is already set when the
            // check runs; urlInput must be bound first or !! throws.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.runAsyncAbis(16786)
            }
        }
        // endregion

        // region onSetUrlAndCheckEeaClick (9)  -> onSetUrlAndCheckEeaClick
        private fun onSetUrlAndCheckEeaClick(checker: ApiChecker, view: View) {
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.checkEeaStatus()
            }
        }
        // endregion

        // region onSetUrlAndRequestUserClick (10) -> onSetUrlAndRequestUserClick
        private fun onSetUrlAndRequestUserClick(checker: ApiChecker, view: View) {
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.checkTopByChildCategory()
            }
        }
        // endregion

    }

    // region fetchUrlByFileId : GetUrlByFileId
    private suspend fun fetchUrlByFileId(fileId:String) {

        // Network calls and JSON parsing stay on IO; only the callbacks below switch to Main.
        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).getUrlByFileId(fileId)

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                // Defaults to 0, so a response without "success" reaches no callback.
                var success = 0
                var jsonData: JSONObject? = null

                // Malformed JSON throws JSONException here, and it passes out of this suspend
                // function to the caller.
                json = JSONObject(responseWSHelper.json!!)
                if(json.has("success")){
                   success = json.getInt("success")
                }
                if(json.has("data")){
                    jsonData = json.getJSONObject("data")
                }

                if(success == 1){
                    // A success of 1 is taken to come with a data object; if "data" is missing,
                    // the !! throws here.
                    val fileInDownload = FileInDownload().checkFieldsDownloadUrlByFileId(jsonData!!)
                    withContext(Dispatchers.Main) {
                        // Esto es seguro: vuelves al hilo principal de UI
                        callback(fileInDownload)
                    }
                }
            } else if (responseWSHelper.error && responseWSHelper.statusCode != 404) {
                // In this branch error is always true, so the text passed on is always "true"; a
                // 404 gives no callback at all.
                callback("${responseWSHelper.error}")
            }

        }

    }
    // endregion fetchUrlByFileId

    // region checkRequestInEea : isInEeaOrUnknown
    private suspend fun checkRequestInEea() {
        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).isInEeaOrUnknown()

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                // A missing key is reported as "false", the same as an explicit false.
                var isInEea = false

                json = JSONObject(responseWSHelper.json!!)
                if(json.has("is_request_in_eea_or_unknown")){
                    isInEea = json.getBoolean("is_request_in_eea_or_unknown")
                }

                withContext(Dispatchers.Main) {
                    callback(isInEea.toString())
                }

            } else if (responseWSHelper.error && responseWSHelper.statusCode != 404) {
                callback("${responseWSHelper.error}")
            }

        }

    }
    // endregion

    // region loginAndLoadUser : WSHelper.login
    private suspend fun loginAndLoadUser(userMail:String,pass:String) {

        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).login(userMail, pass)

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                var success = 0
                var jsonData: JSONObject? = null

                json = JSONObject(responseWSHelper.json!!)
                if(json.has("success")){
                    success = json.getInt("success")
                }
                if(json.has("data")){
                    jsonData = json.getJSONObject("data")
                }
                // Stays null when data or udata is missing, which skips both the checksum exchange
                // and the user callback.
                var jsonUdata: JSONObject? = null
                if (jsonData != null && jsonData.has("udata")){
                    jsonUdata = jsonData.getJSONObject("udata")
                }

                val userIdLogin = jsonUdata?.let { objUdata ->
                    if (objUdata.has("id")) objUdata.getString("id") else null
                }
                val checksumLogin = jsonUdata?.let { objUdata ->
                    if (objUdata.has("checksum")) objUdata.getString("checksum") else null
                }
                // The checksum exchange runs whenever udata holds both id and checksum, even if
                // success is not 1, and before the user callback.
                if (userIdLogin != null && checksumLogin != null) {
                    checkExchangeChecksum(userIdLogin, checksumLogin)
                }
                // Both conditions are needed: udata can be present while success is not 1.
                if(success == 1 && jsonUdata != null){
                    val loginFields = User().checkFieldsUserInfo(jsonUdata)
                    withContext(Dispatchers.Main) {
                        callback(loginFields)
                    }
                }
            } else if (responseWSHelper.error && responseWSHelper.statusCode != 404) {
                callback("${responseWSHelper.error}")
            }

        }

    }
    // endregion loginAndLoadUser

    // region fetchUrlByPackageMd5 : GetUrlByPackageNameMd5Signature
    private suspend fun fetchUrlByPackageMd5(packageName:String, md5:String) {

        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).getUrlByPackagenameMd5signature(packageName, md5)

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                var success = 0
                var jsonData: JSONObject? = null

                json = JSONObject(responseWSHelper.json!!)
                if(json.has("success")){
                    success = json.getInt("success")
                }
                if(json.has("data")){
                    jsonData = json.getJSONObject("data")
                }

                // The app_url key is looked for at the top level, but read from inside data; if
                // data was absent, jsonData stays null and nothing is reported.
                if(json.has("app_url")){
                    jsonData = jsonData?.getJSONObject("app_url")
                }

                // Reports only when success is 1 and an object is left to read from.
                if(success == 1 && jsonData != null){
                    val appUrlFields = AppInfo().checkFieldUrlByPackageNameMd5(jsonData)
                    withContext(Dispatchers.Main) {
                        callback(appUrlFields)
                    }
                }
            } else if (responseWSHelper.error){
                // 404 is left silent here, as in the other request functions.
                if(responseWSHelper.statusCode != 404 ){
                    callback("${responseWSHelper.error}")
                }
            }

        }

    }
    // endregion fetchUrlByPackageMd5

}
