/*
 * Plays the mod's "finish.<id>" sounds on the server side, either at an entity or at a given
 * point. play and at share a throttle kept in the source entity's persistent data under
 * "wop_audio_<id>", so a cue that played recently on that entity is skipped. privateCue skips the
 * throttle and only the given player hears it. moveStart turns a boss move name into a cue by
 * looking for keywords, while cast and impact are fixed presets built on play and at.
 */
package com.github.prinevo.wrathofpaimon.finish;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Plays wrathofpaimon:finish.* sounds, with a per-entity cooldown for each cue. */
public final class WopAudio {
    private WopAudio() {
    }

    /**
     * A null source is ignored; otherwise the sound plays at the entity's current position.
     */
    public static void play(Entity source, String id, float volume, float pitch, int gap) {
        if (source != null) {
            at(source, id, source.position(), volume, pitch, gap);
        }
    }

    public static void at(Entity source, String id, Vec3 pos, float volume, float pitch, int gap) {
        // Nothing plays and no cooldown is written on a client level, with a null position, or
        // when any coordinate is NaN or infinite.
        if (source == null || pos == null || !(source.level() instanceof ServerLevel level)
                || !Double.isFinite(pos.x) || !Double.isFinite(pos.y) || !Double.isFinite(pos.z)) {
            return;
        }
        // The key includes the cue id, so each cue on the same entity has its own cooldown.
        final String key = "wop_audio_" + id;
        final long now = level.getGameTime();
        // getLong returns 0 for a key that is not there, so a cue's first play always passes this
        // check.
        if (now < source.getPersistentData().getLong(key)) {
            return;
        }
        final SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish." + id));
        // An id with no registered sound returns here before the cooldown is set, so it does not
        // block later calls.
        if (sound == null) {
            return;
        }
        // The next play is allowed from now + gap; gap is floored at 1, so even a gap of 0 blocks
        // a second play in the same tick. For example, now 100 with gap 8 allows the next play at
        // tick 108.
        source.getPersistentData().putLong(key, now + Math.max(1, gap));
        // A null player makes the sound go to every nearby listener. Players use the PLAYERS
        // category and other entities NEUTRAL; volume is clamped to 0–2.5 and pitch to 0.5–2.
        level.playSound(null, pos.x, pos.y, pos.z, sound,
                source instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.NEUTRAL,
                Math.max(0f, Math.min(2.5f, volume)), Math.max(0.5f, Math.min(2f, pitch)));
    }

    /**
     * Only this player hears it, at a fixed volume and pitch, with no cooldown and no check on the
     * level.
     */
    public static void privateCue(ServerPlayer player, String id) {
        final SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish." + id));
        if (sound != null) {
            player.playNotifySound(sound, SoundSource.PLAYERS, 0.45f, 1.0f);
        }
    }

    public static void moveStart(Entity boss, String name) {
        // Locale.ROOT keeps upper-casing from changing with the server's default locale.
        final String upper = name.toUpperCase(Locale.ROOT);
        // The first keyword that matches wins, so the order matters: "FINAL_SLASH" gives
        // "verdict", not "blade_draw". A name with no keyword falls back to "cast".
        final String id = upper.contains("KNEEL") ? "edict"
                : upper.contains("FINAL") || upper.contains("SENTENCE") ? "verdict"
                : upper.contains("HORIZON") ? "beam_charge"
                : upper.contains("COMET") ? "comet"
                : upper.contains("HALO") ? "halo"
                : upper.contains("PHANTOM") ? "phantom"
                : upper.contains("CLEAVE") || upper.contains("SLASH") ? "blade_draw"
                : upper.contains("RUSH") ? "rush"
                : upper.contains("STORM") || upper.contains("RANCOR") ? "storm"
                : upper.contains("SPEAR") || upper.contains("LANCE") ? "spear"
                : upper.contains("BLAZING") ? "fire_cast"
                : upper.contains("THRONE") || upper.contains("SLAM") ? "slam_charge"
                : "cast";
        // Because the cooldown key comes from the cue id, a fallback "cast" here and a call to
        // cast() share one 8-tick cooldown on the same boss.
        play(boss, id, 0.7f, 0.94f, 8);
    }

    public static void cast(Entity boss, float pitch) {
        play(boss, "cast", 0.48f, pitch, 8);
    }

    public static void impact(Entity boss, Vec3 pos) {
        // Plays at the given point rather than at the boss, with a short 2-tick cooldown so
        // impacts that come close together can still each be heard.
        at(boss, "impact", pos, 0.95f, 0.85f, 2);
    }
}
