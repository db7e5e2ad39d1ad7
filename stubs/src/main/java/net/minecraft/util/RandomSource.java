// Stand-in for the game's random number source (written from the mod's calls).
package net.minecraft.util;

public interface RandomSource {
    // Seeded from a counter, so two sources made together still differ and a run repeats exactly.
    static RandomSource create() {
        return new SplitMixRandomSource(SplitMixRandomSource.nextUniquifier());
    }

    // The counter starts over: the launcher does so at each start, so a script on stdin repeats its run.
    static void resetSeeds() {
        SplitMixRandomSource.resetUniquifier();
    }

    // Same seed, same sequence.
    static RandomSource create(long seed) {
        return new SplitMixRandomSource(seed);
    }

    int nextInt();

    // Uniform in [0, bound); bound must be positive.
    int nextInt(int bound);

    // Uniform in [0, 1).
    float nextFloat();

    // Uniform in [0, 1).
    double nextDouble();

    boolean nextBoolean();
}
