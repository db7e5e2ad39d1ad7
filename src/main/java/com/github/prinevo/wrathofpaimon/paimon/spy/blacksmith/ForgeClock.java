/*
 * Stores per-player absolute ready times in milliseconds next to a high-water clock that never
 * moves backward, so setting the wall clock back does not change remaining time. Because ready
 * times are absolute, they keep running while players are offline. snapshot, highWater and restore
 * carry both across saves.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Server-monotonic real-time cooldowns with persistent offline time. */
public final class ForgeClock {
    private final Map<UUID, Long> ready = new HashMap<>();
    private long highWater;

    /**
     * Example: with highWater 1000 and wallTime 900 the result is 1000.
     */
    public long now(long wallTime) { highWater = Math.max(highWater, wallTime); return highWater; }
    public long remaining(UUID id, long wallTime) {
        return Math.max(0, ready.getOrDefault(id, 0L) - now(wallTime));
    }
    public boolean claim(UUID id, long wallTime, long duration) {
        long time = now(wallTime);
        // Non-positive durations and players still cooling down are refused without any change in
        // state.
        if (duration <= 0 || remaining(id, time) > 0) return false;
        // addExact throws ArithmeticException instead of wrapping on overflow.
        ready.put(id, Math.addExact(time, duration));
        return true;
    }
    public Map<UUID, Long> snapshot() { return Map.copyOf(ready); }
    public long highWater() { return highWater; }
    public static ForgeClock restore(long highWater, Map<UUID, Long> entries) {
        ForgeClock clock = new ForgeClock(); clock.highWater = highWater;
        clock.ready.putAll(entries); return clock;
    }
}
