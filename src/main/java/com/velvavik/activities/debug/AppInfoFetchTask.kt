/*
 * Fetches one program through WSHelper. If the JSON reply has success 1 and a data object, AppInfo
 * checks that object's fields, and a titled result block goes to the checker's callback on the
 * main dispatcher. A failed request other than 404 reports the error flag instead.
 */
package com.velvavik.activities.debug

import com.velvavik.models.AppInfo
import com.velvavik.util.WSHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppInfoFetchTask(private val checker: ApiChecker, private val programId: Int) {
    suspend fun execute() {
        val debugReceiver = checker.debugReceiver
        val wsHelper = WSHelper(checker, debugReceiver)
        val programResponse = wsHelper.getProgram(programId)
        if (!programResponse.error && programResponse.json != null) {
            val response = JSONObject(programResponse.json!!)
            // A reply with no "success" key keeps 0 and is treated as a failure, so nothing is
            // written.
            var success: Int = 0
            if (response.has("success")) {
                success = response.getInt("success")
            }
            var data: JSONObject? = null
            if (response.has("data")) {
                data = response.getJSONObject("data")
            }
            if (success == 1 && data != null) {
                val appInfo = AppInfo()
                val result: String = appInfo.checkFieldsAppInfo(data)
                withContext(Dispatchers.Main) {
                    checker.callback("")
                    checker.callback("Fields check result:")
                    checker.callback("-------------------")
                    checker.callback(result)
                }
            }
        } else if (programResponse.error && programResponse.statusCode != 404) {
            // This runs on the caller's context, not Main, and prints the Boolean flag, so the
            // callback receives "true".
            checker.callback("${programResponse.error}")
        }
    }
}
