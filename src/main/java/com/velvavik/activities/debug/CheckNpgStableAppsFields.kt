package com.velvavik.activities.debug

import com.velvavik.tv.NpgStableAppsLoader
import org.json.JSONArray

class CheckNpgStableAppsFields (private val checker: ApiChecker, private val array: JSONArray) {

    suspend operator fun invoke() {
        checker.callback("") //Salto de línea para separar resultados
        checker.callback("Fields check result:")
        checker.callback("-------------------")

        // An empty array prints only the header lines.
        for (i in 0 until array.length()) {

            checker.callback("------$i------") //Separamos por valores
            // A new loader is created for each element, and each object's result is reported on
            // its own.
            checker.callback(NpgStableAppsLoader(checker.applicationContext).checkFieldsNpgDevices(array.getJSONObject(i))) // Atención, lo hacemos uno a uno.
            checker.callback("------$i------") //Separamos por valores
        }

    }


}
