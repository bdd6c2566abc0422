/*
 * Describes a file sent between devices. It is built either from a local file or from the JSON a
 * peer sent, and is turned back into JSON for sending. fromFile fills every field except icon from
 * the disk and the device build info. fromJsonString and toJsonString use the same five keys, and
 * the local File reference is never serialized.
 */
package com.velvavik.core.models

import android.os.Build
import com.velvavik.core.utils.Crypto
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class FileTransferInfo {
    var name: String? = null
    var file: File? = null
    var sha256: String? = null
    var icon: String? = null
    var size: Long = 0
    var senderDeviceName: String? = null

    /**
     * A key that is missing or holds JSON null leaves the current value unchanged. A value of the
     * wrong type throws and is only logged here, so fields read before it stay set.
     */
    private fun fromJsonObject(jsonObject: JSONObject) {
        try {
            if(!jsonObject.isNull("name")){
                name = jsonObject.getString("name")
            }
            if(!jsonObject.isNull("sha256")){
                sha256 = jsonObject.getString("sha256")
            }
            if(!jsonObject.isNull("icon")){
                icon = jsonObject.getString("icon")
            }
            if(!jsonObject.isNull("size")){
                size = jsonObject.getLong("size")
            }
            if(!jsonObject.isNull("senderDeviceName")){
                senderDeviceName = jsonObject.getString("senderDeviceName")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun fromFile(file: File) {
        this.file = file
        name = file.name
        // Reads the whole file to hash it, so this call takes as long as reading the file does.
        sha256 = Crypto.getSha256FromFile(file.absolutePath)
        size = file.length()
        senderDeviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    @Throws(JSONException::class)
    fun fromJsonString(jsonString: String) {
        fromJsonObject(JSONObject(jsonString))
    }

    fun toJsonString(): String? {
        try {
            val jsonObject = JSONObject()
            name?.let {
                jsonObject.put("name", it)
            }
            sha256?.let {
                jsonObject.put("sha256", it)
            }
            icon?.let {
                jsonObject.put("icon", it)
            }
            // A zero size is left out, and reading it back gives the default 0, so the value still
            // survives the round trip.
            if (size > 0){
                jsonObject.put("size", size)
            }
            senderDeviceName?.let {
                jsonObject.put("senderDeviceName", it)
            }
            return jsonObject.toString(2)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }
}
