package com.velvavik.activities.debug

import com.velvavik.models.NpgStableVersion
import org.json.JSONArray

class CheckNpgVersionsFields (private val checker: ApiChecker, private val array: JSONArray) {

    suspend operator fun invoke() {
        checker.callback("") //Salto de línea para separar resultados
        checker.callback("Fields check result:")
        checker.callback("-------------------")

        // An empty array prints only the header lines.
        for (i in 0 until array.length()) {
            checker.callback("------$i------") //Separamos por valores
            // A fresh NpgStableVersion checks each element, and its result is printed between the
            // index markers.
            checker.callback(NpgStableVersion().checkFieldsNpgVersions(array.getJSONObject(i))) // Atención, lo hacemos uno a uno.
            checker.callback("------$i------") //Separamos por valores
        }
    }

}
