package com.velvavik.activities.debug

class ShowMessage(private val checker: ApiChecker, private val message: String) {

    /**
     * Same three-line header as the field checks, then the given message.
     */
    suspend operator fun invoke() {
        checker.callback("") //Salto de línea para separar resultados
        checker.callback("Fields check result:")
        checker.callback("-------------------")
        checker.callback(message) // Atención, mostramos mensaje
    }

}
