/*
 * Server-side visual and sound helpers for the boss fight: each method emits a fixed mix of
 * particle bursts through ServerLevel.sendParticles, whose arguments after the position are count,
 * x/y/z spread and speed, so nearby clients see them. Sounds are looked up by path in the
 * netherman namespace, and the caller supplies a vanilla SoundEvent to use when that id is not
 * registered. impact builds on ember, and the three dust options are shared constants reused by
 * several methods. No method keeps state, so the caller sets the timing by calling them each tick
 * or on events.
 */
package com.github.prinevo.wrathofpaimon.paimon.compat;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class AzazelCompat {
    /**
     * Dust options take an RGB colour with components in 0..1 plus a particle scale; these three
     * are built once and shared by every burst below.
     */
    private static final DustParticleOptions RED = new DustParticleOptions(
            new Vector3f(0.72F, 0.035F, 0.025F), 0.8F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(
            new Vector3f(1F, 0.55F, 0.12F), 0.72F);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(
            new Vector3f(0.55F, 0.16F, 0.92F), 0.62F);

    private AzazelCompat() {}

    /**
     * Resolves the id netherman:<path>; a null registry result means the id is not registered, and
     * then the caller's fallback is returned so playback still has a sound.
     */
    public static SoundEvent sound(String path, SoundEvent fallback) {
        SoundEvent value = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.fromNamespaceAndPath("netherman", path));
        return value == null ? fallback : value;
    }

    public static void play(ServerLevel level, Vec3 pos, String name,
            SoundEvent fallback, float volume, float pitch) {
        // A null player argument sends the sound to all nearby players instead of excluding one,
        // and the HOSTILE category ties its volume to the hostile-creature slider.
        level.playSound(null, pos.x, pos.y, pos.z,
                sound(name, fallback), SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Secondary bursts use half the count with a floor of one, so count 1 still gives one smoke
     * and one red dust, and count 6 gives three of each; one crimson spore is added on every call.
     */
    public static void ember(ServerLevel level, Vec3 at, int count) {
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z,
                count, 0.18, 0.16, 0.18, 0.015);
        level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z,
                Math.max(1, count / 2), 0.16, 0.22, 0.16, 0.012);
        level.sendParticles(RED, at.x, at.y, at.z,
                Math.max(1, count / 2), 0.25, 0.18, 0.25, 0.0);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, at.x, at.y, at.z,
                1, 0.2, 0.2, 0.2, 0.01);
    }

    /**
     * Heavy hits scale every burst up (ember count 16 vs 6, smoke 7 vs 3, blackstone debris 12 vs
     * 5) and add a single explosion puff; embers start 0.3 above the point, while the debris stays
     * near the ground with a flat 0.12 vertical spread.
     */
    public static void impact(ServerLevel level, Vec3 at, boolean heavy) {
        ember(level, at.add(0, 0.3, 0), heavy ? 16 : 6);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.4, at.z,
                heavy ? 7 : 3, 0.45, 0.35, 0.45, 0.035);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState()),
                at.x, at.y + 0.1, at.z, heavy ? 12 : 5, 0.6, 0.12, 0.6, 0.1);
        if (heavy) level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
    }

    /**
     * Arrival uses reverse portal particles and more of them (28 vs 18) but less large smoke (5 vs
     * 8) than departure; all bursts sit about a body height above the feet position given in at.
     */
    public static void teleport(ServerLevel level, Vec3 at, boolean arrival) {
        level.sendParticles(arrival ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.PORTAL,
                at.x, at.y + 1.2, at.z, arrival ? 28 : 18, 0.45, 1.0, 0.45, 0.18);
        level.sendParticles(RED, at.x, at.y + 1.1, at.z,
                12, 0.5, 1.0, 0.5, 0.02);
        level.sendParticles(GOLD, at.x, at.y + 1.35, at.z, 6, 0.38, 0.8, 0.38, 0.01);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.9, at.z,
                arrival ? 5 : 8, 0.35, 0.7, 0.35, 0.03);
    }

    /**
     * Gold dust joins only above four particles: count 6 adds two gold (6 / 3), while count 4 adds
     * none.
     */
    public static void wings(ServerLevel level, Vec3 at, int count) {
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z,
                count, 0.62, 0.28, 0.62, 0.035);
        level.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z,
                Math.max(1, count / 2), 0.72, 0.42, 0.72, 0.025);
        if (count > 4) {
            level.sendParticles(GOLD, at.x, at.y, at.z,
                    Math.max(1, count / 3), 0.5, 0.35, 0.5, 0.01);
        }
    }

    /**
     * Draws five points circling the core that spiral inward and upward as sceneTick grows, so it
     * expects sceneTick to increase from call to call.
     */
    public static void converge(ServerLevel level, Vec3 core, int sceneTick) {
        // progress clamps (sceneTick - 14) / 58 to 0..1: tick 14 or earlier gives 0, tick 43 gives
        // 0.5, and tick 72 or later gives 1.
        double progress = Math.max(0, Math.min(1, (sceneTick - 14) / 58.0));
        for (int i = 0; i < 5; i++) {
            // The points are spaced a fifth of a turn apart, and the whole ring turns 0.19 radians
            // per tick.
            double angle = sceneTick * 0.19 + i * Math.PI * 2 / 5;
            // At progress 0, point 0 orbits at 8.1 blocks and point 4 at 9.5; at progress 1, every
            // point closes to 0.6.
            double radius = 0.6 + (1 - progress) * (7.5 + i * 0.35);
            // i % 3 - 1 staggers the heights to -0.65, 0, 0.65, -0.65 and 0 for i 0..4, and the
            // whole ring rises 1.2 as progress reaches 1.
            Vec3 at = core.add(Math.cos(angle) * radius,
                    (i % 3 - 1) * 0.65 + progress * 1.2,
                    Math.sin(angle) * radius);
            level.sendParticles(i % 2 == 0 ? GOLD : RED,
                    at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0.01);
            if (i == 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0.08);
            }
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                core.x, core.y - 0.8, core.z, 2, 0.28, 0.15, 0.28, 0.045);
        // After tick 48, when progress is about 0.59, a rod particle also marks the core itself.
        if (sceneTick > 48) {
            level.sendParticles(ParticleTypes.END_ROD,
                    core.x, core.y, core.z, 1, 0.12, 0.32, 0.12, 0.015);
        }
    }

    /**
     * Emits one random spark on the arena wall per call, so the caller controls density by how
     * often it calls. Higher stages add layers: 3 and up swaps in soul fire and mixes in violet
     * dust, 4 and up adds an electric spark one call in three, and 5 and up adds an end rod one
     * call in three.
     */
    public static void arena(ServerLevel level, Vec3 center, double radius,
            int stage, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2;
        // The point lands on a ring between 82% and 100% of radius, from 0.3 to 4.8 blocks above
        // the center.
        double rad = radius * (0.82 + random.nextDouble() * 0.18);
        Vec3 edge = center.add(Math.cos(angle) * rad,
                0.3 + random.nextDouble() * 4.5,
                Math.sin(angle) * rad);
        level.sendParticles(stage >= 3 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                edge.x, edge.y, edge.z, 1, 0.08, 0.22, 0.08, 0.01);
        // Short-circuit evaluation draws nextBoolean only when stage >= 3, so lower stages consume
        // fewer random values per call.
        level.sendParticles(stage >= 3 && random.nextBoolean() ? VIOLET : RED,
                edge.x, edge.y, edge.z, 1, 0.12, 0.3, 0.12, 0.005);
        if (stage >= 4 && random.nextInt(3) == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    edge.x, edge.y, edge.z, 1, 0.08, 0.12, 0.08, 0.02);
        }
        if (stage >= 5 && random.nextInt(3) == 0) {
            level.sendParticles(ParticleTypes.END_ROD,
                    edge.x, edge.y, edge.z, 1, 0.06, 0.16, 0.06, 0.01);
        }
    }

    /**
     * phaseTwo only changes the dust colour from red to violet; the flame and smoke counts stay
     * fixed.
     */
    public static void boundary(ServerLevel level, Vec3 at, boolean phaseTwo) {
        level.sendParticles(phaseTwo ? VIOLET : RED,
                at.x, at.y, at.z, 9, 0.28, 0.52, 0.28, 0.02);
        level.sendParticles(ParticleTypes.FLAME,
                at.x, at.y, at.z, 5, 0.2, 0.42, 0.2, 0.035);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.x, at.y, at.z, 3, 0.18, 0.3, 0.18, 0.02);
    }
}
