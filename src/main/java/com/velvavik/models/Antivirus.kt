/*
 * Holds an antivirus id and name read from the nested "antivirus" JSON object. Null or absent
 * fields keep their defaults.
 */
package com.velvavik.models

import org.json.JSONObject

class Antivirus {
    var id = 0
    var name: String? = null
    fun fromJSONObject(obj: JSONObject) {
        val jAntivirus = obj.getJSONObject("antivirus")
        if (!jAntivirus.isNull("id")) {
            id = jAntivirus.getInt("id")
        }
        if (!jAntivirus.isNull("name")) {
            name = jAntivirus.getString("name")
        }
    }
}
