/*
 * Models a package's stable version, with package name, file id, version code and version name,
 * loaded from a JSON object. checkFieldsNpgVersions only reports keys and sets nothing;
 * loadFromJson fills the fields, so the two can be called independently.
 */
package com.velvavik.models

import org.json.JSONObject

class NpgStableVersion() {
    var packagename: String? = null
    var fileId: String? = null
    var versioncode: String? = null
    var versionname: String? = null
    /**
     * Five keys are expected, including deviceId, which loadFromJson never reads. Matching keys
     * are struck from the pending list, all others are logged with their values, and the names
     * left after the separator are listed as missed.
     */
    fun checkFieldsNpgVersions(jsonObjectData: JSONObject): String {
        val dataLog = StringBuilder()
        val mandatoryFields = ArrayList<String>()
        mandatoryFields.add("deviceId")
        mandatoryFields.add("packagename")
        mandatoryFields.add("fileId")
        mandatoryFields.add("versioncode")
        mandatoryFields.add("versionName")
        try {
            val unusedFields = ArrayList<String>()
            val keys = jsonObjectData.keys()
            while (keys.hasNext()) {
                val currentKey = keys.next()
                if (mandatoryFields.contains(currentKey)) {
                    mandatoryFields.remove(currentKey)
                } else {
                    unusedFields.add(currentKey)
                    dataLog.append("Field unused: " + currentKey + ": " + jsonObjectData[currentKey])
                    dataLog.append('\n')
                }
            }
            dataLog.append("-----")
            dataLog.append('\n')
            for (fieldMissed in mandatoryFields) {
                dataLog.append("Field missed: $fieldMissed")
                dataLog.append('\n')
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dataLog.toString()
    }

    /**
     * Uses getString, so an absent key throws JSONException and fields assigned before it stay
     * set. The JSON key is versionName while versioncode is lower case.
     */
    fun loadFromJson(jsonObject: JSONObject) {
        packagename = jsonObject.getString("packagename")
        fileId = jsonObject.getString("fileId")
        versioncode = jsonObject.getString("versioncode")
        versionname = jsonObject.getString("versionName")
    }

}
