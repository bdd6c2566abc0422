/*
 * Writes a blank line, the fields-check title, a dashed rule and the given text in sequence.
 */
package com.velvavik.activities.debug

class FieldsSummaryWriter(private val checker: ApiChecker, private val text: String) {
    fun execute() {
        with(checker) {
            callback("")
            callback("Fields check result:")
            callback("-------------------")
            callback(text)
        }
    }
}
