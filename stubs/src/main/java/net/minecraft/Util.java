// Stand-in for the game's small shared helpers: only the clock the mod calls, moved on by the launcher's ticks.
package net.minecraft;

public final class Util {
    private static long millis = System.nanoTime() / 1_000_000L;

    private Util() {
    }

    /** Milliseconds of the game's clock, for measuring time between frames: each launcher tick moves it on 50 ms, as at 20 ticks a second. */
    public static long getMillis() {
        return millis;
    }

    /** The launcher's tick: the clock moves on. */
    public static void advanceMillis(long ms) {
        millis += ms;
    }
}
