package com.velvavik.activities.debug

/**
 * Sends result to callback after a blank line, heading and divider.
 */
internal fun ApiChecker.logPlainFieldsResult(result: String) {
        callback("")
        callback("Fields check result:")
        callback("-------------------")
        callback(result)
    }
