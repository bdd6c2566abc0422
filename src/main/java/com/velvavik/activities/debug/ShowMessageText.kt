package com.velvavik.activities.debug

class ShowMessageText (private val checker: ApiChecker, private val message: String) {

    suspend operator fun invoke() {
        checker.callback("") //Salto de línea para separar resultados
        checker.callback("Fields check result:")
        checker.callback("-------------------")
        // The whole message goes out in one callback after the header.
        checker.callback(message) // Atención, lo hacemos uno a uno.
    }

}
