// Stand-in for the game's small shared helpers: only the clock the mod calls.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock, for measuring time between frames. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
