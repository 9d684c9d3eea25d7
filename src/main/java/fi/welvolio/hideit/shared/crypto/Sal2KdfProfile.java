/*
 * Names two preset Argon2id cost settings, each pairing memory in KiB with a pass count and a lane
 * count in the units argon2idKey takes.
 */
package fi.welvolio.hideit.shared.crypto;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Sal2KdfProfile {
    /**
     * Constructor order is memory, iterations, parallelism, so 65536 KiB is 64 MiB; MOBILE uses 16
     * MiB, 2 passes and 1 lane.
     */
    DESKTOP(65536, 3, 4),
    MOBILE(16384, 2, 1);
    
    private static final EnumEntries<Sal2KdfProfile> entries = EnumEntriesKt.enumEntries(values());
    private final int iterations;
    private final int memoryKib;
    private final int parallelism;

    public static EnumEntries<Sal2KdfProfile> getEntries() {
        return entries;
    }

    Sal2KdfProfile(int memoryKib, int iterations, int parallelism) {
        this.memoryKib = memoryKib;
        this.iterations = iterations;
        this.parallelism = parallelism;
    }

    public final int getIterations() {
        return this.iterations;
    }

    public final int getMemoryKib() {
        return this.memoryKib;
    }

    public final int getParallelism() {
        return this.parallelism;
    }
}
