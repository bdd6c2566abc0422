/*
 * Represents one featured program, with an id, nombre, version, descripcioncorta, imagen and
 * versioncode. The companion builds an instance from a JSON object. checkFieldsProgramDay reports
 * how such an object's keys differ from the six expected ones. imagenWithParams derives an image
 * address by appending the app-wide featureParams.
 */
package com.velvavik.models

import com.velvavik.UptodownApp
import org.json.JSONObject

class ProgramDay {
    var id = 0
    var nombre: String? = null
    var version: String? = null
    var descripcioncorta: String? = null
    var imagen: String? = null
    var versioncode: String? = null
    /**
     * Keys in the expected list are struck as they appear, and others are logged with their
     * values. After the separator the unseen ones are listed, so an object with all six keys
     * yields just "-----".
     */
    fun checkFieldsProgramDay(jsonObjectData: JSONObject): String {
        val dataLog = StringBuilder()
        val mandatoryFields = ArrayList<String>()
        mandatoryFields.add("id_programa")
        mandatoryFields.add("nombre")
        mandatoryFields.add("version")
        mandatoryFields.add("descripcioncorta")
        mandatoryFields.add("imagen")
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
     * Computed on each read, so it follows later changes to imagen or featureParams. It is null
     * whenever imagen is null; otherwise imagen is followed by featureParams and ":webp".
     */
    val imagenWithParams: String?
        get() {
            var infoImage: String? = null
            if (imagen != null) {
                infoImage = imagen + UptodownApp.Companion.featureParams + ":webp"
            }
            return infoImage
        }

    override fun toString(): String {
        return "ProgramDay(" +
                "id=$id" +
                ", nombre=$nombre" +
                ", version=$version" +
                ", descripcioncorta=$descripcioncorta" +
                ", imagen=$imagen" +
                ", versioncode=$versioncode)"
    }

    companion object {
        /**
         * Uses has rather than isNull, so a key holding JSON null is still read. A non-integer
         * id_programa throws JSONException, which propagates because nothing is caught here.
         * Absent keys leave id at 0 and the strings null.
         */
        fun fromJsonObjectData(jsonObjectData: JSONObject): ProgramDay {
            val programDay = ProgramDay()
            if (jsonObjectData.has("id_programa")) {
                programDay.id = jsonObjectData.getInt("id_programa")
            }
            if (jsonObjectData.has("nombre")) {
                programDay.nombre = jsonObjectData.getString("nombre")
            }
            if (jsonObjectData.has("version")) {
                programDay.version = jsonObjectData.getString("version")
            }
            if (jsonObjectData.has("descripcioncorta")) {
                programDay.descripcioncorta = jsonObjectData.getString("descripcioncorta")
            }
            if (jsonObjectData.has("imagen")) {
                programDay.imagen = jsonObjectData.getString("imagen")
            }
            if (jsonObjectData.has("versioncode")) {
                programDay.versioncode = jsonObjectData.getString("versioncode")
            }
            return programDay
        }
    }
}
