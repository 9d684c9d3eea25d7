/*
 * Decrypts AES-CBC data into a UTF-8 string. The key and IV both come from one
 * LegacyPasswordDeriveBytes stream over the password and a fixed salt, using its default 100
 * iterations.
 */
package fi.welvolio.hideit.shared.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

public final class SalDecryptor {
    private static final int IV_BYTES = 16;
    private static final int KEY_BYTES = 32;
    private static final byte[] SALT = "SuolaaSuolaa".getBytes(StandardCharsets.UTF_8);
    public SalDecryptor() {
    }

    public final String decrypt(byte[] data, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (password.length() > 0) {
            LegacyPasswordDeriveBytes keyIV = new LegacyPasswordDeriveBytes(password.getBytes(StandardCharsets.UTF_8), SALT);
            // The key must be taken before the IV: the IV is the next 16 bytes of the same stream,
            // so swapping the calls changes both.
            byte[] keyBytes = keyIV.getBytes(KEY_BYTES);
            byte[] ivBytes = keyIV.getBytes(IV_BYTES);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            // With no integrity check, a wrong password may throw BadPaddingException or yield
            // wrong text.
            return new String(c.doFinal(data), StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("Password must not be empty");
    }
}
