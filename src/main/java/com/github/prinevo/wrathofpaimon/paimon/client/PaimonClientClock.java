package com.github.prinevo.wrathofpaimon.paimon.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/** Client clock for effects that must stop while the game is paused. */
public final class PaimonClientClock {
    private static long last = Util.getMillis();
    private static long paused;
    private PaimonClientClock() {}

    public static long now() {
        long raw = Util.getMillis();
        // Time that passes while paused is added up and subtracted, so now() stays still during a
        // pause. Only gaps seen between calls count.
        if (Minecraft.getInstance().isPaused()) paused += Math.max(0L, raw - last);
        last = raw;
        return raw - paused;
    }

    public static void reset() {
        last = Util.getMillis();
        paused = 0L;
    }
}
