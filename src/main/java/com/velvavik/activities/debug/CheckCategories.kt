/*
 * Checks each category object in a JSON array, framing each result with index marker lines.
 */
package com.velvavik.activities.debug

import com.velvavik.models.Category
import org.json.JSONArray

internal fun ApiChecker.checkCategories(arrayData: JSONArray) {
        for (index in 0 until arrayData.length()) {
            val category = Category()
            callback("------$index------")
            // A non-object element throws JSONException, stopping the remaining checks.
            val data = arrayData.getJSONObject(index)
            val result = category.checkFieldsCategoryInfo(data)
            callback(result)
            callback("------$index------")
        }
    }
