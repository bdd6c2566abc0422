/*
 * Sends a blank line, a fixed header, a separator and then the given output, each as its own
 * ApiChecker callback call, in that order.
 */
package com.velvavik.activities.debug

class ResultPrintJob {

    suspend fun ResultPrintJob(apiChecker: ApiChecker, output: String) {
        //************************************ Result Print *******************************************
        apiChecker.callback("")
        apiChecker.callback("Fields check result:")
        apiChecker.callback("-------------------")
        apiChecker.callback(output)
        //************************************ Result Print *******************************************
    }
}
