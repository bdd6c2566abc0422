package com.velvavik.activities.debug

/**
 * Sends the flag to callback as a labelled line beneath a heading and divider.
 */
internal fun ApiChecker.logRequestInEeaFlag(isRequestInEea: Boolean) {
        callback("")
        callback("Fields check result:")
        callback("-------------------")
        callback("is_request_in_eea_or_unknown: $isRequestInEea")
    }
