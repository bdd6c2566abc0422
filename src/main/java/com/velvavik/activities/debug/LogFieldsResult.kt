package com.velvavik.activities.debug

/**
 * Prints result to callback beneath a blank line, heading and divider.
 */
internal fun ApiChecker.logFieldsResult(result: String) {
        callback("")
        callback("Fields check result:")
        callback("-------------------")
        callback(result)
    }
