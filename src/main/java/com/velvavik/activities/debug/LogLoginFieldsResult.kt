package com.velvavik.activities.debug

/**
 * Prints result via callback under a blank line, LOGIN heading and divider.
 */
internal fun ApiChecker.logLoginFieldsResult(result: String) {
        callback("")
        callback("Fields check result [LOGIN]:")
        callback("-------------------")
        callback(result)
    }
