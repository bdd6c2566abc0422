package com.velvavik.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ConstantesTest {

    @After
    fun reset() = Constantes.setUrlDebug("")

    @Test
    fun debugUrlReplacesTheDomainAndAnEmptyOneRestoresIt() {
        assertEquals(Constantes.WEB_DOMAIN + ":443", Constantes.webDomainPuerto)
        Constantes.setUrlDebug("http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080", Constantes.webDomainPuerto)
        Constantes.setUrlDebug("")
        assertEquals(Constantes.WEB_DOMAIN + ":443", Constantes.webDomainPuerto)
    }
}
