/*
 * Turns a password and salt into a deterministic SHA-1 byte stream. The constructor reduces
 * password and salt to a 20-byte base digest. getBytes hands out bytes from runs built by
 * generateBlocks; each block is the SHA-1 of a decimal counter prefix from nextPrefix followed by
 * the base. Unused run bytes stay in extra for the next call, so the order and sizes of getBytes
 * calls decide each result.
 */
package fi.welvolio.hideit.shared.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.collections.ArraysKt;

public final class LegacyPasswordDeriveBytes {
    private final byte[] base;
    /**
     * Pending bytes of the last run; extraCount indexes the first byte not yet handed out, and
     * null means none are pending.
     */
    private byte[] extra;
    private int extraCount;
    private final MessageDigest hash;
    /**
     * Persists across calls, so block prefixes keep counting up.
     */
    private int prefixIndex;

    public LegacyPasswordDeriveBytes(byte[] password, byte[] salt) throws NoSuchAlgorithmException {
        this(password, salt, 100);
    }

    public LegacyPasswordDeriveBytes(byte[] password, byte[] salt, int iterations) throws NoSuchAlgorithmException {
        this.hash = MessageDigest.getInstance("SHA-1");
        hash.reset();
        hash.update(password);
        hash.update(salt);
        byte[] hashed = hash.digest();
        // The first digest is rehashed iterations - 2 more times.
        int stop = iterations - 1;
        for (int i = 1; i < stop; i++) {
            hash.reset();
            hashed = hash.digest(hashed);
        }
        this.base = hashed;
    }

    /**
     * 0 gives no bytes, 7 gives one ASCII digit, 42 gives two and 123 gives three.
     */
    private final byte[] nextPrefix() {
        int i = this.prefixIndex;
        this.prefixIndex = i + 1;
        if (i == 0) {
            return new byte[0];
        }
        if (i < 10) {
            return new byte[]{(byte) (i + 48)};
        }
        if (i < 100) {
            return new byte[]{(byte) ((i / 10) + 48), (byte) ((i % 10) + 48)};
        }
        return new byte[]{(byte) ((i / 100) + 48), (byte) (((i % 100) / 10) + 48), (byte) ((i % 10) + 48)};
    }

    private final byte[] generateBlocks(int needed) {
        // Rounds up to whole 20-byte digests: needed 32 gives 40 bytes.
        int blockBytes = ((needed + 19) / 20) * 20;
        byte[] out = new byte[blockBytes];
        int written = 0;
        while (written < blockBytes) {
            this.hash.reset();
            byte[] nextPrefix = nextPrefix();
            if (nextPrefix.length != 0) {
                this.hash.update(nextPrefix);
            }
            this.hash.update(this.base);
            byte[] block = this.hash.digest();
            ArraysKt.copyInto(block, out, written, 0, block.length);
            written += block.length;
        }
        return out;
    }

    public final byte[] getBytes(int count) {
        byte[] out = new byte[count];
        int pos = 0;
        byte[] extraBytes = this.extra;
        if (extraBytes != null) {
            int available = extraBytes.length - this.extraCount;
            if (available >= count) {
                ArraysKt.copyInto(extraBytes, out, 0, this.extraCount, this.extraCount + count);
                if (available > count) {
                    this.extraCount = this.extraCount + count;
                    return out;
                }
                this.extra = null;
                return out;
            }
            // Reads from offset `available`, not `extraCount`; the derived output depends on this exact offset.
            ArraysKt.copyInto(extraBytes, out, 0, available, available + available);
            pos += available;
            this.extra = null;
        }
        byte[] blocks = generateBlocks(count - pos);
        ArraysKt.copyInto(blocks, out, pos, 0, count - pos);
        if (pos + blocks.length > count) {
            this.extra = blocks;
            this.extraCount = count - pos;
        }
        return out;
    }
}
