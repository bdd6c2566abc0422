/*
 * Holds a positives count and a sha256 read from JSON, with each kept unchanged when its key is
 * absent or null.
 */
package com.velvavik.models

import org.json.JSONObject

class Positive {
    var positives = 0
    var sha256: String? = null
    fun fromJSONObject(jsonObject: JSONObject) {
        if (!jsonObject.isNull("positives")) {
            positives = jsonObject.getInt("positives")
        }
        if (!jsonObject.isNull("sha256")) {
            sha256 = jsonObject.getString("sha256")
        }
    }
}
