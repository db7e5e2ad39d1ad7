/*
 * Runs a server-side forging animation over a blacksmith entity for a set number of ticks. start
 * stores a countdown keyed by the smith's UUID. Each post-tick of that smith advances the
 * countdown and draws a particle orb that sinks toward the smith's hands with eased progress. On
 * the final count it bursts particles and sounds and drops the state. A state also ends early,
 * without the burst, when the smith dies or is removed.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.GAME)
public final class BlacksmithForgeFx {
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    private BlacksmithForgeFx() {
    }

    /**
     * The start sound plays before the side check, but only the server side stores a countdown,
     * and ticks below 1 become 1.
     */
    public static void start(CastleBlacksmithEntity smith, int ticks) {
        WopAudio.play(smith, "forge_start", 0.55F, 1.0F, 10);
        if (smith == null || smith.level().isClientSide) {
            return;
        }
        ACTIVE.put(smith.getUUID(), new State(Math.max(1, ticks)));
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CastleBlacksmithEntity smith)) {
            return;
        }
        if (!(smith.level() instanceof ServerLevel level)) {
            return;
        }
        State state = ACTIVE.get(smith.getUUID());
        if (state == null) {
            return;
        }
        // A dead or removed smith loses its state without the finishing burst.
        if (!smith.isAlive() || smith.isRemoved()) {
            ACTIVE.remove(smith.getUUID());
            return;
        }

        // Post-decrement: remaining holds the count before this tick, so with total 40 the first
        // tick sees 40 and the finish runs on the fortieth tick, at 1.
        int remaining = state.remaining--;
        double denominator = Math.max(1.0D, (double)state.total);
        // Linear progress, starting at 0; with total 40 and remaining 10 it is 0.75.
        double progress = 1.0D - Math.max(0.0D, (double)remaining) / denominator;
        // Smoothstep easing turns 0.75 into 0.84375, so the orb moves slowly at both ends and
        // fastest in the middle.
        progress = progress * progress * (3.0D - 2.0D * progress);
        Vec3 forward = Vec3.directionFromRotation(0.0F, smith.getYRot());
        // The hands point is 0.6 blocks ahead along the smith's yaw and 2.12 blocks up.
        Vec3 hands = smith.position().add(forward.scale(0.6D)).add(0.0D, 2.12D, 0.0D);
        // The orb starts 4.85 blocks above the hands and reaches them at progress 1.
        Vec3 orb = hands.add(0.0D, (1.0D - progress) * 4.85D, 0.0D);
        // Dense particles go out on even counts only, and wax particles on every fifth count.
        if ((remaining & 1) == 0) {
            level.sendParticles(ParticleTypes.END_ROD, orb.x, orb.y, orb.z, 4, 0.05D, 0.05D, 0.05D, 0.006D);
            level.sendParticles(ParticleTypes.GLOW, orb.x, orb.y, orb.z, 3, 0.075D, 0.075D, 0.075D, 0.012D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, orb.x, orb.y, orb.z, 2, 0.09D, 0.09D, 0.09D, 0.02D);
        }
        if (remaining % 5 == 0) {
            level.sendParticles(ParticleTypes.WAX_ON, orb.x, orb.y, orb.z, 3, 0.18D, 0.10D, 0.18D, 0.012D);
        }
        // Phase grows 0.25 per tick. Five points 72 degrees apart circle the orb, with a radius
        // wobbling between 0.32 and 0.48 and a height bobbing by up to 0.13.
        double phase = (double)(state.total - remaining) * 0.25D;

        for(int i = 0; i < 5; ++i) {
            double a = phase + (double)i * Math.PI * 0.4D;
            double radius = 0.40D + 0.08D * Math.sin(phase * 0.65D);
            double px = orb.x + Math.cos(a) * radius;
            double pz = orb.z + Math.sin(a) * radius;
            level.sendParticles(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WAX_ON, px, orb.y + Math.sin(a * 2.0D) * 0.13D, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // Chimes once near halfway, never below count 2, so it comes before the finish. Total 40
        // chimes at 20 and total 3 at 2, while total 1 never chimes.
        if (remaining == Math.max(2, state.total / 2)) {
            level.playSound((Player)null, smith.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.46F, 1.72F);
        }

        // Final count: burst at the hands, then remove the state so nothing more runs until start
        // is called again.
        if (remaining <= 1) {
            WopAudio.play(smith, "forge_finish", 0.7F, 0.9F, 10);
            level.sendParticles(ParticleTypes.FLASH, hands.x, hands.y, hands.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.END_ROD, hands.x, hands.y, hands.z, 42, 0.34D, 0.24D, 0.34D, 0.065D);
            level.sendParticles(ParticleTypes.GLOW, hands.x, hands.y, hands.z, 28, 0.40D, 0.28D, 0.40D, 0.045D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hands.x, hands.y, hands.z, 28, 0.42D, 0.28D, 0.42D, 0.075D);
            level.sendParticles(ParticleTypes.WAX_ON, hands.x, hands.y, hands.z, 20, 0.34D, 0.24D, 0.34D, 0.052D);
            level.sendParticles(ParticleTypes.FIREWORK, hands.x, hands.y, hands.z, 12, 0.27D, 0.20D, 0.27D, 0.04D);
            level.playSound((Player)null, smith.blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.NEUTRAL, 0.72F, 1.62F);
            level.playSound((Player)null, smith.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 0.22F, 1.92F);
            level.playSound((Player)null, smith.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.NEUTRAL, 0.25F, 1.70F);
            ACTIVE.remove(smith.getUUID());
        }
    }

    /**
     * total stays fixed for the progress math, while onLivingTick counts remaining down.
     */
    private static final class State {
        private final int total;
        private int remaining;

        private State(int total) {
            this.total = total;
            this.remaining = total;
        }
    }
}
