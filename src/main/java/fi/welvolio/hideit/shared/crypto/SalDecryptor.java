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

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SalDecryptor {
    public static final Companion Companion = new Companion(null);
    private static final int IV_BYTES = 16;
    private static final int KEY_BYTES = 32;
    private static final byte[] SALT;
    public SalDecryptor() {
    }

    public final String decrypt(byte[] data, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (password.length() > 0) {
            LegacyPasswordDeriveBytes keyIV = new LegacyPasswordDeriveBytes(password.getBytes(StandardCharsets.UTF_8), SALT, 0, 4, null);
            byte[] keyBytes = keyIV.getBytes(32);
            byte[] ivBytes = keyIV.getBytes(16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(2, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            byte[] doFinal = c.doFinal(data);
            return new String(doFinal, StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("Password must not be empty");
    }

    static {
        byte[] bytes = "SuolaaSuolaa".getBytes(StandardCharsets.UTF_8);
        SALT = bytes;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }
    }
}
