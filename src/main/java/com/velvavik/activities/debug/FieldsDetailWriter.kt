/*
 * Writes a blank line, the fields-check title, a dashed rule and then the text through the
 * checker.
 */
package com.velvavik.activities.debug

class FieldsDetailWriter(private val checker: ApiChecker, private val text: String) {
    fun execute() {
        with(checker) {
            callback("")
            callback("Fields check result:")
            callback("-------------------")
            callback(text)
        }
    }
}
