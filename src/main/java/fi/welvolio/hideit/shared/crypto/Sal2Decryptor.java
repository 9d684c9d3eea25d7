/*
 * Parses a .sal2 byte array and returns its decrypted payload. It checks the length, magic,
 * version and algorithm IDs and reads the little-endian header fields in a fixed order. It then
 * derives a 32-byte key with Argon2id from the header's salt and cost values and runs AES-GCM with
 * the whole 68-byte header as additional authenticated data. Format problems raise
 * Sal2FormatException before any key derivation, and a tag mismatch raises Sal2AuthException.
 */
package fi.welvolio.hideit.shared.crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

import kotlin.collections.ArraysKt;

public final class Sal2Decryptor {
    public final byte[] decrypt(byte[] data, String password) throws Sal2AuthException, Sal2FormatException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // 84 bytes (header plus tag) is the minimum, so the fixed-size header reads below cannot
        // run past the buffer.
        if (data.length < Sal2Format.HEADER_SIZE + Sal2Format.TAG_SIZE) {
            throw new Sal2FormatException("File too short to be a .sal2 file");
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buf.get(magic);
        if (!Arrays.equals(magic, Sal2Format.INSTANCE.getMAGIC())) {
            throw new Sal2FormatException("Not a .sal2 file (bad magic bytes)");
        }
        byte version = buf.get();
        if (version != Sal2Format.VERSION) {
            throw new Sal2FormatException("Unsupported .sal2 version: " + (version & 255));
        }
        byte kdfId = buf.get();
        if (kdfId != Sal2Format.KDF_ARGON2ID) {
            throw new Sal2FormatException("Unsupported KDF ID: " + (kdfId & 255));
        }
        // Field order matters: 4+1+1+4+4+1+1 bytes, then a 32-byte salt, a 12-byte nonce and an
        // 8-byte length, add up to HEADER_SIZE 68.
        int memoryKb = buf.getInt();
        int iterations = buf.getInt();
        int parallelism = buf.get() & 255;
        if (memoryKb <= 0 || iterations <= 0 || parallelism <= 0) {
            throw new Sal2FormatException("Invalid KDF parameters in header");
        }
        byte cipherId = buf.get();
        if (cipherId != Sal2Format.CIPHER_AES256GCM) {
            throw new Sal2FormatException("Unsupported cipher ID: " + (cipherId & 255));
        }
        byte[] salt = new byte[Sal2Format.SALT_SIZE];
        buf.get(salt);
        byte[] nonce = new byte[Sal2Format.NONCE_SIZE];
        buf.get(nonce);
        long payloadLength = buf.getLong();
        if (payloadLength < 0) {
            throw new Sal2FormatException("Invalid payload length in header");
        }
        // For example, a 100-byte payload needs exactly 184 bytes. Because data.length is an int,
        // passing this check also keeps the later int cast of payloadLength from overflowing.
        if (data.length != Sal2Format.HEADER_SIZE + payloadLength + Sal2Format.TAG_SIZE) {
            throw new Sal2FormatException("File length does not match declared payload length");
        }
        byte[] ciphertext = new byte[(int) payloadLength];
        buf.get(ciphertext);
        byte[] tag = new byte[Sal2Format.TAG_SIZE];
        buf.get(tag);
        // The header is authenticated as AAD, so changing any cost, salt or nonce byte fails the
        // tag check.
        byte[] aad = Arrays.copyOfRange(data, 0, Sal2Format.HEADER_SIZE);
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] key = Sal2FormatKt.argon2idKey(passwordBytes, salt, memoryKb, iterations, parallelism);
        byte[] plaintext;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(Sal2Format.GCM_TAG_BITS, nonce));
            cipher.updateAAD(aad);
            // Java's GCM decrypt expects the tag appended after the ciphertext.
            plaintext = cipher.doFinal(ArraysKt.plus(ciphertext, tag));
        } catch (AEADBadTagException unused) {
            throw new Sal2AuthException("Authentication failed \u2014 wrong password or file tampered");
        } finally {
            // Key bytes are zeroed whether decryption succeeds or throws.
            Arrays.fill(key, (byte) 0);
        }
        return plaintext;
    }
}
