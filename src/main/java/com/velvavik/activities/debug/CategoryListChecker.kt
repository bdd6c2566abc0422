/*
 * Checks every category object in the array and sends each result to the callback, framed above
 * and below by lines carrying its zero-based index.
 */
package com.velvavik.activities.debug

import com.velvavik.models.Category
import org.json.JSONArray

class CategoryListChecker(
    private val jsonArrayCategories: JSONArray,
    private val checker: ApiChecker
) {
    fun execute() {
        for (index in 0 until jsonArrayCategories.length()) {
            val category = Category()
            checker.callback("------$index------")
            // getJSONObject throws if the element at this index is not a JSON object, ending the
            // loop.
            val jsonCategory = jsonArrayCategories.getJSONObject(index)
            val result: String = category.checkFieldsCategoryInfo(jsonCategory)
            checker.callback(result)
            checker.callback("------$index------")
        }
    }
}
