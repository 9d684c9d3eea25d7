/*
 * Holds the constants of the .sal2 layout shared by Sal2Decryptor and Sal2FormatKt.
 */
package fi.welvolio.hideit.shared.crypto;

public final class Sal2Format {
    public static final byte CIPHER_AES256GCM = 1;
    /**
     * Equals TAG_SIZE in bits.
     */
    public static final int GCM_TAG_BITS = 128;
    /**
     * Sum of the magic, version, KDF ID, memory, iterations, parallelism, cipher ID, salt, nonce
     * and length fields.
     */
    public static final int HEADER_SIZE = 68;
    public static final Sal2Format INSTANCE = new Sal2Format();
    public static final byte KDF_ARGON2ID = 1;
    public static final int KEY_SIZE = 32;
    public static final int NONCE_SIZE = 12;
    public static final int SALT_SIZE = 32;
    public static final int TAG_SIZE = 16;
    public static final byte VERSION = 1;
    private static final byte[] MAGIC = {83, 65, 76, 50};

    public final byte[] getMAGIC() {
        return MAGIC;
    }

    private Sal2Format() {
    }
}
