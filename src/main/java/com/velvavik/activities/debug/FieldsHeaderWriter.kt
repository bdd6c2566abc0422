/*
 * Passes a blank line, the fields-check title, a dashed separator and the text to the callback.
 */
package com.velvavik.activities.debug

class FieldsHeaderWriter(private val checker: ApiChecker, private val text: String) {
    fun execute() {
        with(checker) {
            callback("")
            callback("Fields check result:")
            callback("-------------------")
            callback(text)
        }
    }
}
