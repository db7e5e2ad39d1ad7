/*
 * Chooses boss music on each client tick from the nearest hostile Paimon within 256 blocks,
 * mapping its state to a track and starting, swapping or stopping a BossSound. The static track,
 * owner and sound fields record what is playing, and tick changes them only through clear and
 * play. play must run after track is set, because it builds the sound from that field. While a
 * track is active, background cancels vanilla music events, and a BossSound stops itself once the
 * static field no longer points at it.
 */
package com.github.prinevo.wrathofpaimon.paimon.client;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class PaimonBossMusic {
    /**
     * NONE has no sound, and REVIVE is the only one-shot track, so the restart branch in tick
     * never replays it.
     */
    private enum Track { NONE("", false), ONE("phase_one", true), REVIVE("phase_two_intro", false), TWO("phase_two", true); private final String path; private final boolean loop; Track(String path, boolean loop) { this.path = path; this.loop = loop; } }
    private static Track track = Track.NONE;
    private static UUID owner;
    private static BossSound sound;
    /**
     * Counts unpaused client ticks; started keeps its value from when the current sound began.
     */
    private static long ticks;
    private static long started;
    private static ClientLevel world;
    private PaimonBossMusic() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A level change drops the old sound before the pause check, so leaving a world while
        // paused still silences it.
        if (world != mc.level) { clear(); world = mc.level; }
        if (mc.isPaused()) return;
        ticks++;
        if (mc.level == null || mc.player == null || !mc.player.isAlive()) { clear(); return; }
        PaimonEntity nearest = null;
        for (var entity : mc.level.entitiesForRendering())
            if (entity instanceof PaimonEntity boss && desired(boss) != Track.NONE && !(boss.distanceToSqr(mc.player) > 256.0D * 256.0D) && (nearest == null || boss.distanceToSqr(mc.player) < nearest.distanceToSqr(mc.player))) nearest = boss;
        Track next = nearest == null ? Track.NONE : desired(nearest);
        UUID id = nearest == null ? null : nearest.getUUID();
        // A new track or a different boss restarts from scratch. Otherwise a looping track that
        // the sound manager reports inactive more than 40 ticks after it started is stopped and
        // replayed: if it started at tick 100, the first tick that can restart it is 141.
        if (next != track || !Objects.equals(owner, id)) { clear(); track = next; owner = id; if (next != Track.NONE) play(); }
        else if (next.loop && sound != null && ticks - started > 40L && !mc.getSoundManager().isActive(sound)) { mc.getSoundManager().stop(sound); play(); }
    }

    private static Track desired(PaimonEntity boss) {
        if (boss.deathCutscene() || boss.friendly() || boss.realmSparring()) return Track.NONE;
        return switch (boss.state()) { case PHASE_ONE -> Track.ONE; case REVIVING -> Track.REVIVE; case PHASE_TWO -> Track.TWO; default -> Track.NONE; };
    }

    private static void play() {
        Minecraft mc = Minecraft.getInstance();
        // Stopping vanilla music first keeps it from overlapping the boss track.
        mc.getMusicManager().stopPlaying();
        sound = new BossSound(track);
        started = ticks;
        mc.getSoundManager().play(sound);
    }

    public static void clear() {
        if (sound != null) Minecraft.getInstance().getSoundManager().stop(sound);
        sound = null; track = Track.NONE; owner = null;
    }

    @SubscribeEvent
    public static void background(PlaySoundEvent event) {
        SoundInstance candidate = event.getSound();
        // Only music in the vanilla namespace is dropped, so this mod's own tracks under its
        // namespace still play.
        if (track != Track.NONE && candidate != null && candidate.getSource() == SoundSource.MUSIC && candidate.getLocation().getNamespace().equals("minecraft")) event.setSound(null);
    }

    private static final class BossSound extends AbstractTickableSoundInstance {
        BossSound(Track selected) {
            super(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "music." + selected.path)), SoundSource.MUSIC, RandomSource.create());
            looping = selected.loop;
            delay = 0;
            volume = 0.75F;
            pitch = 1.0F;
            // Relative positioning with no attenuation plays the track at full volume wherever the
            // listener stands.
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override public void tick() { if (PaimonBossMusic.sound != this) stop(); }
    }
}
