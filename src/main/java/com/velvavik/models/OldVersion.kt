/*
 * Represents one earlier release of an app: version name, size, last update, version code, sha256
 * and file id, all kept as strings. It can be parsed in bulk from a response whose data array
 * holds one object per release. It can be passed through a Parcel, and it can report how a JSON
 * object's keys differ from the six expected ones.
 */
package com.velvavik.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

class OldVersion() : Parcelable {
    var versionName: String? = null
    var size: String? = null
    var lastUpdate: String? = null
    var versionCode: String? = null
    var sha256: String? = null
    var fileId: String? = null
    /**
     * Reads the six strings in exactly the order writeToParcel writes them; any change to one
     * order must be mirrored in the other, or the fields shift.
     */
    constructor(`in`: Parcel) : this() {
        versionName = `in`.readString()
        size = `in`.readString()
        lastUpdate = `in`.readString()
        versionCode = `in`.readString()
        sha256 = `in`.readString()
        fileId = `in`.readString()
    }
    /**
     * The expected keys are the JSON names used by oldVersionsFromJson, not the property names.
     * Keys not in the list are logged with their values, and the ones never seen are listed after
     * the separator.
     */
    fun checkFieldsOldVersions(jsonObjectData: JSONObject): String {
        val dataLog = StringBuilder()
        val mandatoryFields = ArrayList<String>()
        mandatoryFields.add("id_fichero")
        mandatoryFields.add("version")
        mandatoryFields.add("sha256")
        mandatoryFields.add("tamano")
        mandatoryFields.add("ultima_entrada")
        mandatoryFields.add("versioncode")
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
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(versionName)
            dest.writeString(size)
            dest.writeString(lastUpdate)
            dest.writeString(versionCode)
            dest.writeString(sha256)
            dest.writeString(fileId)
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, which is where the Android Parcelable mechanism looks
         * for it.
         */
        @JvmField
        var CREATOR: Parcelable.Creator<OldVersion> =
            object : Parcelable.Creator<OldVersion> {
                override fun newArray(size: Int): Array<OldVersion?> {
                    return arrayOfNulls(size)
                }
                override fun createFromParcel(source: Parcel): OldVersion {
                    return OldVersion(source)
                }
            }

        /**
         * Returns null if parsing fails before the list is created, or if success is present and
         * not 1, or if data is missing or not an array. An absent success counts as 1. If an
         * element fails mid-loop, the list parsed so far is returned. For example,
         * {"data":[{"version":"1.2","tamano":"5 MB"}]} gives one entry with versionName "1.2",
         * size "5 MB" and the rest null.
         */
        fun oldVersionsFromJson(sJson: String): ArrayList<OldVersion>? {
            var oldVersions: ArrayList<OldVersion>? = null
            try {
                val json = JSONObject(sJson)
                val success =
                    if (json.has("success")) json.optInt("success", 0) else 1
                var dataArray: JSONArray? = null
                if (json.has("data")) {
                    dataArray = json.optJSONArray("data")
                }
                if (success == 1 && dataArray != null) {
                    oldVersions = ArrayList()
                    val count = dataArray.length()
                    var i = 0
                    while (i < count) {
                        val oldVersion = OldVersion()
                        val `object` = dataArray.getJSONObject(i)
                        // isNull is true both for an absent key and for an explicit JSON null, so
                        // either case leaves the property null.
                        if (!`object`.isNull("version")) oldVersion.versionName =
                            `object`.getString("version")
                        if (!`object`.isNull("tamano")) oldVersion.size =
                            `object`.getString("tamano")
                        if (!`object`.isNull("ultima_entrada")) oldVersion.lastUpdate =
                            `object`.getString("ultima_entrada")
                        if (!`object`.isNull("versioncode")) oldVersion.versionCode =
                            `object`.getString("versioncode")
                        if (!`object`.isNull("sha256")) oldVersion.sha256 =
                            `object`.getString("sha256")
                        if (!`object`.isNull("id_fichero")) oldVersion.fileId =
                            `object`.getString("id_fichero")
                        oldVersions.add(oldVersion)
                        i++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return oldVersions
        }
    }
}
