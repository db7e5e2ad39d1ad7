/*
 * Wave countdown for one book zone. tick counts down only on calls marked due, and returns true
 * once the delay reaches zero, continuing to return true until reset or retry sets a new delay.
 * Delays are kept within 0..1199.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book;

public final class BookSpawnCycle {

    public static final int MIN_DELAY = 600;
    public static final int DELAY_RANGE = 600;
    public static final int SPAWN_COUNT = 2;
    public static final int MAX_NEARBY = 6;
    public static final int PLAYER_RANGE = 16;

    private static final int MAX_DELAY = MIN_DELAY + DELAY_RANGE - 1;

    private int delay;

    public BookSpawnCycle() {
        this(40);
    }

    public BookSpawnCycle(final int delay) {
        this.delay = Math.max(0, Math.min(MAX_DELAY, delay));
    }

    public int delay() {
        return delay;
    }

    public boolean tick(final boolean due) {
        if (!due) return false;
        if (delay > 0) {
            delay--;
            return false;
        }
        return true;
    }

    /**
     * floorMod keeps negative random values in range: -1 gives 600 + 599 = 1199.
     */
    public void reset(final int random) {
        delay = MIN_DELAY + Math.floorMod(random, DELAY_RANGE);
    }

    /**
     * The delay is clamped to at least 1, so a retry never fires on the very next due tick.
     */
    public void retry(final int ticks) {
        delay = Math.max(1, Math.min(MAX_DELAY, ticks));
    }
}
