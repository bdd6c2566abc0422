/*
 * Holds an antivirus scan summary read from the nested "report" object of a JSON response: a hash,
 * scan and detection counts, the last analysis text and a list of Infection entries.
 * fromJSONObject fills the fields in place on an existing instance, so values from earlier calls
 * remain when a later JSON omits a key. checkFieldsVirusReport compares a JSON object's keys with
 * the names that method reads and reports extra and absent ones.
 */
package com.velvavik.models

import org.json.JSONException
import org.json.JSONObject

class ReportVT {
    var sha256: String? = null
    /**
     * Filled from the "scans" key, not from a key named total.
     */
    var total = 0
    var positives = 0
    var adware = 0
    var pup = 0
    var lastAnalysis: String? = null
    var infections: ArrayList<Infection>? = null
    /**
     * Matched keys are removed, so the list ends with only the absent names. An exception stops
     * the scan, and the partial text is returned.
     */
    fun checkFieldsVirusReport(jsonObjectData: JSONObject): String {
        val res = StringBuilder()
        val listFields = arrayListOf<String>(
            "sha256",
            "scans",
            "positives",
            "adware",
            "pup",
            "lastAnalysis",
            "infections"
        )
        try {
            val listNewFields = arrayListOf<String>()
            val keysJson = jsonObjectData.keys()
            while (keysJson.hasNext()) {
                val key = keysJson.next()
                if (listFields.contains(key)) listFields.remove(key)
                else {
                    listNewFields.add(key)
                    res.append("Field unused: $key: ${jsonObjectData.get(key)}")
                    res.append('\n')
                }
            }
            res.append("-----")
            res.append('\n')
            listFields.forEach {
                res.append("Field missed: $it")
                res.append('\n')
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res.toString()
    }

    @Throws(JSONException::class)
    fun fromJSONObject(jsonObject: JSONObject) {
        // optJSONObject yields null when "report" is missing or not an object, and then no field
        // changes.
        val jsonReport = jsonObject.optJSONObject("report")
        if (jsonReport != null) {
            // isNull is true for both a missing key and JSON null, so either case keeps the
            // current value. A non-numeric value for an int key makes getInt throw JSONException
            // out of this method.
            if (!jsonReport.isNull("sha256")) sha256 = jsonReport.getString("sha256")
            if (!jsonReport.isNull("scans")) total = jsonReport.getInt("scans")
            if (!jsonReport.isNull("positives")) positives = jsonReport.getInt("positives")
            if (!jsonReport.isNull("adware")) adware = jsonReport.getInt("adware")
            if (!jsonReport.isNull("pup")) pup = jsonReport.getInt("pup")
            if (!jsonReport.isNull("lastAnalysis")) lastAnalysis =
                jsonReport.getString("lastAnalysis")
            if (!jsonReport.isNull("infections")) {
                // A fresh list replaces any previous one, so infections from an earlier call are
                // dropped.
                infections = arrayListOf<Infection>()
                val jsonArray = jsonReport.getJSONArray("infections")
                val arraySize = jsonArray.length()
                for (i in 0 until arraySize) {
                    val infection = Infection()
                    infection.fromJSONObject(jsonArray.getJSONObject(i))
                    infections!!.add(infection)
                }
            }
        }
    }
}
