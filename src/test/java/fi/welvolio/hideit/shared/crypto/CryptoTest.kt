/*
 * Checks the sal2 encryptor and decryptor pair and the legacy sal decryptor against one known
 * text. A wrong password must raise Sal2AuthException and a malformed file must raise
 * Sal2FormatException.
 */
package fi.welvolio.hideit.shared.crypto

import fi.welvolio.hideit.AppHarness
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CryptoTest {
    private val text = "Salainen muistio\n==\nEnsimmäinen osa\nrivi kaksi\n".toByteArray()

    @Test
    fun sal2RoundTripAndWrongPassword() {
        val file = Sal2Encryptor().encrypt(text, "salasana")
        // The output is the header, then ciphertext exactly as long as the plaintext, then the
        // tag, with no padding.
        assertEquals(Sal2Format.HEADER_SIZE + text.size + Sal2Format.TAG_SIZE, file.size)
        assertArrayEquals(text, Sal2Decryptor().decrypt(file, "salasana"))
        assertThrows(Sal2AuthException::class.java) { Sal2Decryptor().decrypt(file, "väärä") }
    }

    @Test
    fun sal2FormatErrors() {
        val file = Sal2Encryptor().encrypt(text, "salasana")
        val decryptor = Sal2Decryptor()
        // A file cut to 40 bytes, one with a changed first byte and one missing its last byte are
        // each rejected as a format error, not as a wrong password.
        assertThrows(Sal2FormatException::class.java) { decryptor.decrypt(file.copyOf(40), "salasana") }
        val badMagic = file.copyOf().also { it[0] = 'X'.code.toByte() }
        assertThrows(Sal2FormatException::class.java) { decryptor.decrypt(badMagic, "salasana") }
        assertThrows(Sal2FormatException::class.java) { decryptor.decrypt(file.copyOf(file.size - 1), "salasana") }
    }

    @Test
    fun salDecryptsLegacyFile() {
        val data = AppHarness.legacySal
        assertEquals(String(text), SalDecryptor().decrypt(data, "salasana"))
        assertThrows(IllegalArgumentException::class.java) { SalDecryptor().decrypt(data, "") }
    }
}
