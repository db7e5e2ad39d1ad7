// Deterministic RandomSource built on the SplitMix64 generator (part of the random-source stand-in).
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;

final class SplitMixRandomSource implements RandomSource {
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long FIRST_UNIQUIFIER = 0x2545F4914F6CDD1DL;
    private static final AtomicLong UNIQUIFIER = new AtomicLong(FIRST_UNIQUIFIER);

    private long state;

    SplitMixRandomSource(long seed) {
        this.state = seed;
    }

    /**
     * The counter starts from a fixed value, so every run gives the same seeds in the same order;
     * the game's create() gives fresh seeds each run.
     */
    static long nextUniquifier() {
        return UNIQUIFIER.addAndGet(GOLDEN_GAMMA);
    }

    static void resetUniquifier() {
        UNIQUIFIER.set(FIRST_UNIQUIFIER);
    }

    private long nextLong() {
        long z = (state += GOLDEN_GAMMA);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public int nextInt() {
        return (int) (nextLong() >>> 32);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive: " + bound);
        // Rejection sampling keeps every value in [0, bound) equally likely.
        long limit = (1L << 32) - ((1L << 32) % bound);
        long r;
        do {
            r = nextLong() >>> 32;
        } while (r >= limit);
        return (int) (r % bound);
    }

    @Override
    public float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24F;
    }

    @Override
    public double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    @Override
    public boolean nextBoolean() {
        return nextLong() < 0;
    }
}
