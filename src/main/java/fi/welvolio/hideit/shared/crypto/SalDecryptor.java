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

import unnamed.a;
import unnamed.ro;
import unnamed.vf;

public final class SalDecryptor {
    public static final Companion Companion = new Companion(null);
    private static final int IV_BYTES = 16;
    private static final int KEY_BYTES = 32;
    private static final byte[] SALT;
    public SalDecryptor() {
    }

    public final String decrypt(byte[] data, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (password.length() > 0) {
            LegacyPasswordDeriveBytes keyIV = new LegacyPasswordDeriveBytes(password.getBytes(vf.a), SALT, 0, 4, null);
            byte[] keyBytes = keyIV.getBytes(32);
            byte[] ivBytes = keyIV.getBytes(16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(2, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            byte[] doFinal = c.doFinal(data);
            return new String(doFinal, vf.a);
        }
        a.t("Password must not be empty");
        return null;
    }

    static {
        byte[] bytes = "SuolaaSuolaa".getBytes(vf.a);
        SALT = bytes;
    }

    public static final class Companion {
        public Companion(ro $constructor_marker) {
            this();
        }

        private Companion() {
        }
    }
}
