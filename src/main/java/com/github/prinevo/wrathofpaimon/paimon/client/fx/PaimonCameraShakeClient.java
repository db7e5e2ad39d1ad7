/*
 * Collects short camera impulses from impact points and turns them into pitch, yaw and roll
 * offsets. impact appends a pulse stamped with the client clock and keeps only the 12 newest.
 * camera first drops pulses older than 520 ms, then uses only the single strongest pulse after
 * quadratic time decay and linear distance falloff over 44 blocks. It scales that pulse by
 * STRENGTH and drives mixed sine waves with the pulse's age.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientClock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-owned, distance-attenuated camera impulses. */
public final class PaimonCameraShakeClient {
    /** Global multiplier applied to the strongest active pulse. */
    public static float STRENGTH = 0.82F;

    private record Pulse(Vec3 origin, float amount, long created) {}
    private static final List<Pulse> PULSES = new ArrayList<>();

    private PaimonCameraShakeClient() {}

    public static void impact(Vec3 origin, float amount) {
        PULSES.add(new Pulse(origin, amount, PaimonClientClock.now()));
        if (PULSES.size() > 12) PULSES.remove(0);
    }

    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Without a player, pending pulses are discarded so they cannot fire later.
        Minecraft mc = Minecraft.getInstance(); if (mc.player == null) { clear(); return; }
        long now = PaimonClientClock.now(); PULSES.removeIf(p -> now - p.created > 520);
        float intensity = 0; double shakeAge = 0;
        for (Pulse p : PULSES) {
            double age = (now - p.created) / 520.0; double falloff = Math.max(0, 1 - mc.player.position().distanceTo(p.origin) / 44.0);
            // Quadratic decay: a pulse of amount 1 at 260 ms (age 0.5) and 22 blocks away (falloff
            // 0.5) gives 1 × 0.25 × 0.5 = 0.125.
            float value = (float) (p.amount * (1 - age) * (1 - age) * falloff);
            if (value > intensity) { intensity = value; shakeAge = age; }
        }
        intensity *= STRENGTH;
        float pitch = ((float) Math.sin(shakeAge * 34.0) * 0.72F + (float) Math.sin(shakeAge * 81.0) * 0.28F) * intensity;
        float yaw = ((float) Math.cos(shakeAge * 29.0) * 0.64F + (float) Math.sin(shakeAge * 67.0) * 0.21F) * intensity;
        event.setPitch(event.getPitch() + pitch); event.setYaw(event.getYaw() + yaw); event.setRoll(event.getRoll() + (float)Math.sin(shakeAge * 41.0) * intensity * 0.32F);
    }

    public static void clear() { PULSES.clear(); }
}
