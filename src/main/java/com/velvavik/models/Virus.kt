/*
 * Reads a virus record from the nested "virus" object into id, name and adware. Keys that are
 * absent or null keep their defaults of 0 or null.
 */
package com.velvavik.models

import org.json.JSONException
import org.json.JSONObject

class Virus {
    var id = 0
    var name: String? = null
    var adware = 0

    @Throws(JSONException::class)
    fun fromJSONObject(jsonObject: JSONObject) {
        // getJSONObject throws JSONException if "virus" is missing or is not an object, and that
        // exception propagates to the caller.
        val jsonObjectVirus = jsonObject.getJSONObject("virus")
        if (!jsonObjectVirus.isNull("id")) {
            id = jsonObjectVirus.getInt("id")
        }
        if (!jsonObjectVirus.isNull("name")) {
            name = jsonObjectVirus.getString("name")
        }
        if (!jsonObjectVirus.isNull("description")) {
            val text = jsonObjectVirus.getString("description")
        }
        if (!jsonObjectVirus.isNull("concern")) {
            val concern = jsonObjectVirus.getInt("concern")
        }
        if (!jsonObjectVirus.isNull("adware")) {
            adware = jsonObjectVirus.getInt("adware")
        }
        if (!jsonObjectVirus.isNull("pup")) {
            val pup = jsonObjectVirus.getInt("pup")
        }
    }
}
