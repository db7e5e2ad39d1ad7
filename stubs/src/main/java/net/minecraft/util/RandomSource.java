// Stand-in for the game's random number source (written from the mod's calls).
package net.minecraft.util;

public interface RandomSource {
    // Seeded from the clock and a counter, so two sources made together still differ.
    static RandomSource create() {
        return new SplitMixRandomSource(System.nanoTime() ^ SplitMixRandomSource.nextUniquifier());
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
