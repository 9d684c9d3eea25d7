/*
 * Encrypts a byte array under a password into one self-describing blob. A fresh random salt and
 * nonce are drawn for each call, Argon2id turns the password into an AES key using the chosen cost
 * profile, and AES-GCM encrypts the data. The header records every KDF and cipher parameter and is
 * bound to the ciphertext as associated data.
 */
package fi.welvolio.hideit.shared.crypto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts bytes with an Argon2id-derived key and AES-GCM; see [Sal2Format] for the header layout.
 */
class Sal2Encryptor {
    private val rng = SecureRandom()

    /**
     * Fields go in a fixed order, with multi-byte integers in little-endian. The plaintext length
     * is written as a Long. A reader must parse the fields in exactly this order.
     */
    private fun buildHeader(salt: ByteArray, nonce: ByteArray, profile: Sal2KdfProfile, plaintextLen: Long): ByteArray {
        val b = ByteBuffer.allocate(Sal2Format.HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        b.put(Sal2Format.INSTANCE.magic)
        b.put(Sal2Format.VERSION)
        b.put(Sal2Format.KDF_ARGON2ID)
        b.putInt(profile.memoryKib)
        b.putInt(profile.iterations)
        b.put(profile.parallelism.toByte())
        b.put(Sal2Format.CIPHER_AES256GCM)
        b.put(salt)
        b.put(nonce)
        b.putLong(plaintextLen)
        return b.array()
    }

    /**
     * @param plaintext Original file bytes (may be empty).
     * @param password Non-empty password string.
     * @param profile KDF cost tier.
     * @return The header followed by the ciphertext and the GCM tag.
     */
    fun encrypt(plaintext: ByteArray, password: String, profile: Sal2KdfProfile = Sal2KdfProfile.MOBILE): ByteArray {
        // An empty password is rejected before any random bytes are drawn or the key is derived.
        require(password.isNotEmpty()) { "Password must not be empty" }
        val salt = ByteArray(Sal2Format.SALT_SIZE).also { rng.nextBytes(it) }
        val nonce = ByteArray(Sal2Format.NONCE_SIZE).also { rng.nextBytes(it) }
        val pwdBytes = password.toByteArray(Charsets.UTF_8)
        val keyBytes = Sal2FormatKt.argon2idKey(
            pwdBytes,
            salt,
            profile.memoryKib,
            profile.iterations,
            profile.parallelism,
        )
        try {
            // The header holds the salt, nonce, cost settings and plaintext length, and it must
            // exist before encryption because it is fed in as associated data.
            val header = buildHeader(salt, nonce, profile, plaintext.size.toLong())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(keyBytes, "AES"),
                GCMParameterSpec(Sal2Format.GCM_TAG_BITS, nonce),
            )
            // The header is authenticated as associated data. Changing any header byte, such as
            // the iteration count, makes the GCM tag check fail when the data is decrypted.
            cipher.updateAAD(header)
            val ctAndTag = cipher.doFinal(plaintext)
            // With NoPadding, GCM ciphertext is exactly as long as the plaintext, and the tag
            // follows it. For a 10-byte input, bytes 0 to 9 are ciphertext and the remainder is
            // the tag. For an empty input, the ciphertext is empty and only the tag is left.
            val ciphertext = ctAndTag.copyOfRange(0, plaintext.size)
            val tag = ctAndTag.copyOfRange(plaintext.size, ctAndTag.size)
            return header + ciphertext + tag
        } finally {
            // The derived key is zeroed whether encryption succeeds or throws.
            keyBytes.fill(0)
        }
    }
}
