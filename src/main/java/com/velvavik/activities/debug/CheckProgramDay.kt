/*
 * Fetches the program-day response through WSHelper and parses its JSON. When "success" is 1 and a
 * "data" object exists, it checks that object's fields with ProgramDay and prints the result on
 * the main thread. Errors other than 404 print only the error flag.
 */
package com.velvavik.activities.debug

import com.velvavik.models.ProgramDay
import com.velvavik.models.RespuestaJson
import com.velvavik.util.WSHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CheckProgramDay (private val checker: ApiChecker) {

    suspend operator fun invoke() {

        // A response with no error but a null json falls through both branches and prints nothing.
        val respuesta: RespuestaJson = WSHelper(checker, checker.debugReceiver).programDay //Conexión Servicio Web

        /* Update jsonInformation with API response content */
        if (!respuesta.error && respuesta.json != null) {
            //Leemos la respuesta JSON del servicio
            val jsonString: String = respuesta.json!!
            //Construimos el json
            val jsonInformation = JSONObject(jsonString)

            // A missing "success" key counts as 0, so nothing is shown.
            val success: Int = if (jsonInformation.has("success")) {
                jsonInformation.getInt("success")
            } else {
                0
            }

            // A missing "data" object becomes null and skips the field check.
            val jsonData: JSONObject? = if (jsonInformation.has("data")) {
                jsonInformation.getJSONObject("data")
            } else {
                null
            }

            //Manejamos los parámeros que hemos recibido
            if (success == 1){
                if (jsonData != null){
                    val failedFields = ProgramDay().checkFieldsProgramDay(jsonData)
                    //Mostramos el resultado en el hilo principal
                    withContext(Dispatchers.Main) {
                        // Only the output switches to Dispatchers.Main; parsing and the field
                        // check stay on the caller's dispatcher.
                        ShowProgramDayFields(checker, failedFields).invoke()
                    }
                }
            }

        }else if (respuesta.error){
            if(respuesta.statusCode != 404) {
                // Inside this branch the error flag is always true, so this prints "true".
                checker.callback(respuesta.error.toString())
            }
        }
    }



}
