/*
 * Holds the ids, hash, type, config, size and name of one file within a download, and builds a
 * text report comparing a JSON object's keys with the two keys a download-URL response is expected
 * to carry.
 */
package com.velvavik.models

import org.json.JSONObject

class FileInDownload {
    var id = 0
    var downloadId = 0
    var fileId = 0
    var sha256: String? = null
    var type: String? = null
    var config: String? = null
    var size: Long = 0
    var name: String? = null
    /**
     * Each key found among the still-pending mandatory names is struck from that list, and any
     * other key is logged with its value; after a "-----" separator the names still pending are
     * reported. For example, {"downloadURL":"u","x":1} yields "Field unused: x: 1", the separator,
     * then "Field missed: sha256". On an exception the partial log is returned.
     */
    fun checkFieldsDownloadUrlByFileId(jsonObjectData: JSONObject): String {
        val dataLog = StringBuilder()
        val mandatoryFields = ArrayList<String>()
        mandatoryFields.add("downloadURL")
        mandatoryFields.add("sha256")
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
