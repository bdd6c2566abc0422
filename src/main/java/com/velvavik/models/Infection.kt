/*
 * Pairs a virus and an antivirus, both filled from the same JSON object; a null argument throws
 * NullPointerException.
 */
package com.velvavik.models

import org.json.JSONObject

class Infection {
    var virus: Virus? = null
    var antivirus: Antivirus? = null
    fun fromJSONObject(jsonObject: JSONObject?) {
        antivirus = Antivirus()
        antivirus!!.fromJSONObject(jsonObject!!)
        virus = Virus()
        virus!!.fromJSONObject(jsonObject)
    }
}
