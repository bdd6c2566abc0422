/*
 * Emits a blank line, the fields-check heading, a dashed rule and the supplied text, in order.
 */
package com.velvavik.activities.debug

class FieldsFooterWriter(private val checker: ApiChecker, private val text: String) {
    fun execute() {
        with(checker) {
            callback("")
            callback("Fields check result:")
            callback("-------------------")
            callback(text)
        }
    }
}
