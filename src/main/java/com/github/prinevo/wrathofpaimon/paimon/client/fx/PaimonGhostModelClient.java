/*
 * Spawns fading ghost copies of the boss from Phantom Procession casts and supplies their render
 * state relative to the boss. observe keys each ghost by owner, seed and kind, so repeated packets
 * for the same cue do not restart it. Each ghost stores wall-clock start and end times, and at
 * most 18 are kept, with the oldest evicted first. rendersFor prunes expired ghosts, computes
 * fade, bob, drift, facing and tint for one boss's ghosts, and returns the nearest 12. The
 * renderingGhost flag is set and cleared by callers around ghost drawing so other render code can
 * check it.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side transient ghost copies of the boss for Phantom Procession.
 */
public final class PaimonGhostModelClient {
    private static final int MAX_GHOSTS = 18;
    private static final int MAX_VISIBLE = 12;
    /** Ghosts farther than 72 blocks from the boss are skipped. */
    private static final double MAX_OFFSET_SQR = 72.0 * 72.0;
    private enum Kind { PAIMON, CULT }
    private record Key(UUID owner, int seed, Kind kind) {}
    private static final class Ghost {
        final UUID owner; final Kind kind; final Vec3 from, lookAt; final int seed; final long started, expires;
        Ghost(UUID owner, Kind kind, Vec3 from, Vec3 lookAt, int seed, long started, long expires) {
            this.owner = owner; this.kind = kind; this.from = from; this.lookAt = lookAt;
            this.seed = seed; this.started = started; this.expires = expires;
        }
    }
    /** Per-ghost render state, offset relative to the boss's render position. */
    public record GhostRender(Vec3 offset, float yaw, float red, float green, float blue, float alpha, float scale) {}
    private static final Map<Key, Ghost> GHOSTS = new LinkedHashMap<>();
    private static boolean renderingGhost;
    private PaimonGhostModelClient() {}
    /**
     * Callers must pair beginGhostRender with endGhostRender, or the flag stays set until clear.
     */
    public static boolean renderingGhost() { return renderingGhost; }
    public static void beginGhostRender() { renderingGhost = true; }
    public static void endGhostRender() { renderingGhost = false; }

    public static void observe(PaimonFxCast cast) {
        if (cast == null) return;
        MoveId move = MoveId.decode(cast.packet().move());
        int cue = cast.cue();
        if (move != MoveId.PHANTOM_PROCESSION || (cue != 3 && cue != 4)) return;
        Kind kind = Kind.PAIMON;
        // Lifetime is 110 ticks (5500 ms) for cue 4 and 145 ticks (7250 ms) for cue 3.
        int lifeTicks = cue == 4 ? 110 : 145;
        PaimonEntity owner = cast.owner(); if (owner == null) return;
        Key key = new Key(owner.getUUID(), cast.seed(), kind);
        // Re-sent casts keep the first ghost's start time and position.
        if (GHOSTS.containsKey(key)) return;
        long now = System.currentTimeMillis();
        GHOSTS.put(key, new Ghost(owner.getUUID(), kind, cast.from(), cast.to(), cast.seed(), now, now + lifeTicks * 50L));
        // LinkedHashMap iterates in insertion order, so the earliest-observed ghost is removed
        // first.
        while (GHOSTS.size() > MAX_GHOSTS) { Iterator<Key> it = GHOSTS.keySet().iterator(); if (!it.hasNext()) break; it.next(); it.remove(); }
    }

    /**
     * Returns up to 12 ghost renders for the given boss, nearest first.
     */
    public static List<GhostRender> rendersFor(PaimonEntity boss, float partialTick) {
        long now = System.currentTimeMillis();
        // Expiry is pruned here on each call, using wall-clock time like observe.
        GHOSTS.entrySet().removeIf(e -> e.getValue().expires <= now);
        if (GHOSTS.isEmpty()) return List.of();
        // Interpolated boss position for this frame.
        Vec3 bossRenderPos = new Vec3(Mth.lerp(partialTick, boss.xOld, boss.getX()), Mth.lerp(partialTick, boss.yOld, boss.getY()), Mth.lerp(partialTick, boss.zOld, boss.getZ()));
        List<GhostRender> result = new ArrayList<>();
        for (Ghost g : GHOSTS.values()) {
            if (!g.owner.equals(boss.getUUID())) continue;
            double age = (now - g.started) / 50.0;
            // At least 1 tick, so the progress division never uses zero.
            double life = Math.max(1, (g.expires - g.started) / 50.0);
            double progress = Mth.clamp(age / life, 0, 1);
            float in = (float) Mth.clamp(age / 10.0, 0, 1);
            float out = (float) Mth.clamp((life - age) / 22.0, 0, 1);
            // Fades in over 10 ticks and out over the final 22; for example, at age 5 of 145
            // ticks, in = 0.5 and out = 1, giving alpha 0.5.
            float alpha = in * out; if (alpha <= 0.01F) continue;
            // floorMod keeps negative seeds in 0–359 before they are turned into a phase angle in
            // radians.
            double seed = Math.floorMod(g.seed, 360) * Math.PI / 180.0;
            // Small vertical bob plus a slow drift toward the look target.
            double jitter = Math.sin(age * 0.11 + seed) * 0.13;
            // A PAIMON ghost moves at most 20% of the way toward its look target over its life.
            double drift = g.kind == Kind.PAIMON ? Math.min(0.20, progress * 0.20) : Math.min(0.08, progress * 0.08);
            Vec3 p = g.from.lerp(g.lookAt, drift).add(0, jitter, 0);
            Vec3 offset = p.subtract(bossRenderPos);
            // The distance limit is checked against the boss's interpolated position, so a ghost
            // can vanish or reappear as the boss moves.
            if (offset.lengthSqr() > MAX_OFFSET_SQR) continue;
            Vec3 look = g.lookAt.subtract(p);
            // Converts the look direction to Minecraft's yaw in degrees, where 0 faces +Z.
            float yaw = (float) (Math.atan2(-look.x, look.z) * 180.0 / Math.PI);
            float red = g.kind == Kind.PAIMON ? 1.00F : 0.82F;
            float green = g.kind == Kind.PAIMON ? 0.07F : 0.025F;
            float blue = g.kind == Kind.PAIMON ? 0.10F : 0.035F;
            float a = alpha * (g.kind == Kind.PAIMON ? 0.31F : 0.23F);
            float pulse = g.kind == Kind.PAIMON ? 0.98F + (float) Math.sin(age * 0.16 + seed) * 0.018F : 0.88F + (float) Math.sin(age * 0.12 + seed) * 0.014F;
            result.add(new GhostRender(offset, yaw, red, green, blue, a, pulse));
        }
        // Nearest ghosts first.
        result.sort(Comparator.comparingDouble(r -> r.offset().lengthSqr()));
        // Returns a copy of the first 12 rather than a sublist view.
        return result.size() <= MAX_VISIBLE ? result : new ArrayList<>(result.subList(0, MAX_VISIBLE));
    }

    public static void clearOwner(UUID owner) { GHOSTS.keySet().removeIf(k -> k.owner().equals(owner)); }
    /**
     * Also resets the render flag so an unpaired begin does not persist.
     */
    public static void clear() { GHOSTS.clear(); renderingGhost = false; }
}
