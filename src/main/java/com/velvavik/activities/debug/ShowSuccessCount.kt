package com.velvavik.activities.debug

class ShowSuccessCount (private val checker: ApiChecker, private val successCount: Int) {

    suspend operator fun invoke() {
        checker.callback("") //Salto de línea para separar resultados
        checker.callback("Fields check result:")
        checker.callback("-------------------")
        // Reports just the number, e.g. a count of 3 prints "success: 3".
        checker.callback("success: $successCount") // Atención, lo hacemos uno a uno.
    }

}
