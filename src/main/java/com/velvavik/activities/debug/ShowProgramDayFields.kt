package com.velvavik.activities.debug

class ShowProgramDayFields(private val checker: ApiChecker, private val message: String) {

    suspend operator fun invoke() {
        checker.callback("") //Salto de línea para separar resultados
        checker.callback("Fields check result:")
        checker.callback("-------------------")
        // CheckProgramDay passes the failed-fields text here, printed after the header.
        checker.callback(message) // Atención, lo hacemos uno a uno.

    }

}
