/*
 * Fetches the program for an id through WSHelper and reads the success flag and data object from
 * the reply. When success is 1 and data exists, it runs the AppInfo field check on data and prints
 * the result on the main thread. A failed request other than 404 is reported by printing its error
 * flag. A 404 prints nothing.
 */
package com.velvavik.activities.debug

import com.velvavik.models.AppInfo
import com.velvavik.util.WSHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiChecker.checkIdProgram(id: String) {
        var success: Int
        var data: JSONObject? = null
        val wsHelper = WSHelper(this, debugReceiver)

        val wsResponse = wsHelper.getIdProgram(id)
        if (!wsResponse.error && wsResponse.json != null) {
            val jObject = JSONObject(wsResponse.json!!)
            // A missing success key counts as 0, so no check runs and nothing is printed.
            success = if (jObject.has("success")) jObject.getInt("success") else 0

            data = if (jObject.has("data")) jObject.getJSONObject("data") else null

            if (success == 1 && data != null) {
                val appInfo = AppInfo()
                val jsonResult = appInfo.checkFieldIdProgram(data)

                // Results are printed on the main thread
                withContext(Dispatchers.Main) {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    callback(jsonResult)
                }
            }

        } else if (wsResponse.error && wsResponse.statusCode != 404) {
            callback(wsResponse.error.toString())
        }
    }
