/*
 * Prints a blank line, a fixed header and a separator through the ApiChecker callback, then checks
 * each app object in the JSON array with a fresh AppInfo and prints that result between two index
 * markers; an empty array yields only the header.
 */
package com.velvavik.activities.debug

import com.velvavik.models.AppInfo
import org.json.JSONArray

class AppSearchCheckJob {

    suspend fun AppSearchCheckJob(apiChecker: ApiChecker, appsResult: JSONArray) {
        //************************************ Search Apps Check *******************************************
        apiChecker.callback("")
        apiChecker.callback("Fields check result:")
        apiChecker.callback("-------------------")
        for (i in 0 until appsResult.length()) {
            apiChecker.callback("------$i------")
            val appSearch = AppInfo()
            apiChecker.callback(appSearch.checkFieldSearchApp(appsResult.getJSONObject(i)))
            apiChecker.callback("------$i------")
        }
        //************************************ Search Apps Check *******************************************
    }
}
