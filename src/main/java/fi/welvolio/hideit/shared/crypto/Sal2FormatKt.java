/*
 * Derives the 32-byte AES key for .sal2 files from a password with Bouncy Castle's Argon2id
 * generator.
 */
package fi.welvolio.hideit.shared.crypto;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public final class Sal2FormatKt {
    public static final byte[] argon2idKey(byte[] passwordBytes, byte[] salt, int memoryKb, int iterations, int parallelism) {
        // The cost values come from the file header as read by Sal2Decryptor, and no secret or
        // associated data is set.
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withSalt(salt).withMemoryAsKB(memoryKb).withIterations(iterations).withParallelism(parallelism).build();
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(params);
        byte[] key = new byte[Sal2Format.KEY_SIZE];
        generator.generateBytes(passwordBytes, key);
        return key;
    }
}
