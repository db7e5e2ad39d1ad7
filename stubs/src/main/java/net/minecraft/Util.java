// Stand-in for the game's small shared helpers: only the clock the mod calls, moved on by the launcher's ticks.
package net.minecraft;

public final class Util {
    /** The game's clock: it starts at the real clock and moves on 50 ms with each game tick, as ticks pass in the game. */
    private static long millis = System.nanoTime() / 1_000_000L;

    private Util() {
    }

    /** Milliseconds of the game's clock, for measuring time between frames: each launcher tick moves it on 50 ms, as at 20 ticks a second. */
    public static long getMillis() {
        return millis;
    }

    /** The launcher runs one game tick: its 50 ms pass. */
    public static void passTick() {
        millis += 50L;
    }
}
