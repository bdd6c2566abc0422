/*
 * Holds a permission name and its description read from JSON, and can report which keys of a
 * permission object are unexpected or absent.
 */
package com.velvavik.models

import org.json.JSONObject

class Permission {
    var permission: String? = null

    var description: String? = null
    /**
     * Each field is set only when its key is present and not JSON null, so otherwise it keeps its
     * current value.
     */
    fun fromJSONObject(jsonObject: JSONObject) {
        if (!jsonObject.isNull("permission")) {
            permission = jsonObject.getString("permission")
        }
        if (!jsonObject.isNull("description")) {
            description = jsonObject.getString("description")
        }
    }

    /**
     * Expects only permission and description. Each other key is logged with its value as unused,
     * then any of the two not seen are listed after the separator, for example "Field missed:
     * description" for {"permission":"p"}. Exceptions are printed and the partial log returned.
     */
    fun checkAppPermissions(jsonObjectData: JSONObject): String {
        val dataLog = StringBuilder()
        val mandatoryFields = ArrayList<String>()
        mandatoryFields.add("permission")
        mandatoryFields.add("description")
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
}
