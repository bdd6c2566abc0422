package com.velvavik.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.security.MessageDigest

class CryptoTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun sha256OfAFileMatchesItsDigestWithLeadingZerosKept() {
        val content = (0..1000).map { "file $it" }.first { MessageDigest.getInstance("SHA-256").digest(it.toByteArray())[0].toInt() and 0xf0 == 0 }
        val file = tmp.newFile("app.apk").apply { writeText(content) }
        val expected = hex(MessageDigest.getInstance("SHA-256").digest(content.toByteArray()))
        assertEquals(expected, Crypto.getSha256FromFile(file.absolutePath))
        assertEquals(expected, com.velvavik.core.utils.Crypto.getSha256FromFile(file.absolutePath))
        assertEquals(64, expected.length)
    }

    @Test
    fun saltIsHashedAfterTheFileAndAMissingFileGivesNull() {
        val file = tmp.newFile("a.apk").apply { writeText("body") }
        val expected = hex(MessageDigest.getInstance("SHA-256").digest("bodysalt".toByteArray()))
        assertEquals(expected, Crypto.getSha256FromFile(file.absolutePath, "salt"))
        assertNull(Crypto.getSha256FromFile(tmp.root.absolutePath + "/missing.apk"))
    }
}
