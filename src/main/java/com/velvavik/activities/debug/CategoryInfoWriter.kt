/*
 * Runs Category's field check on each object in the array, writing each result between two lines
 * tagged with its zero-based index; an empty array writes nothing.
 */
package com.velvavik.activities.debug

import com.velvavik.models.Category
import org.json.JSONArray

class CategoryInfoWriter(private val jsonArrayCategories: JSONArray, private val checker: ApiChecker) {
    fun execute() {
        for (index in 0 until jsonArrayCategories.length()) {
            val category = Category()
            checker.callback("------$index------")
            val jsonCategory = jsonArrayCategories.getJSONObject(index)
            val result = category.checkFieldsCategoryInfo(jsonCategory)
            checker.callback(result)
            checker.callback("------$index------")
        }
    }
}
