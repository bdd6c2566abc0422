/*
 * Writes a blank line, the checksum title, a dashed rule and the given text, in that order.
 */
package com.velvavik.activities.debug

class ChecksumHeaderWriter(
    private val checker: ApiChecker,
    private val text: String
) {
    fun execute() {
        checker.callback("")
        checker.callback("Fields check result [CHECKSUM]:")
        checker.callback("-------------------")
        checker.callback(text)
    }
}
