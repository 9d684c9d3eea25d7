package fi.welvolio.hideit.shared.crypto;

import unnamed.c80;
import unnamed.ft;

public enum Sal2KdfProfile {
    DESKTOP(65536, 3, 4),
    MOBILE(16384, 2, 1);
    
    private static final ft entries = c80.H(values());
    private final int iterations;
    private final int memoryKib;
    private final int parallelism;

    public static ft getEntries() {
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
