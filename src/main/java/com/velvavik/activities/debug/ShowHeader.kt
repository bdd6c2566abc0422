package com.velvavik.activities.debug

class ShowHeader(private val checker: ApiChecker) {

    /**
     * Prints only the shared three-line header, with no result lines.
     */
    suspend operator fun invoke() {
        checker.callback("") //Salto de línea para separar resultados
        checker.callback("Fields check result:")
        checker.callback("-------------------")
    }

}
