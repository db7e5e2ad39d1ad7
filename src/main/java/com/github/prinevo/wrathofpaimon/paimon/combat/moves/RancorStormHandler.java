/*
 * Runs a recurring skull-storm attack for each boss, keeping one State per boss UUID in a static
 * map that tickPersistent creates on demand and clearPersistent drops. A State alternates between
 * counting down a cooldown and running a storm. During a storm, a ground-following center drifts
 * after the target, waves of skulls spawn high on a ring around the target's predicted spot, and
 * each skull steers toward a wandering aim point until it explodes on contact or at the end of its
 * life. Visual effects are referenced by integer ids from boss.effects(), with -1 meaning none,
 * and every id that is added is removed on explosion, storm end or clear.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonBlockBreaking;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RancorStormHandler {
    /**
     * Entries leave this map only through clearPersistent, which tickPersistent calls when the
     * boss dies, stops fighting or loses its target.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private RancorStormHandler() {}

    public static void tickPersistent(PaimonEntity boss) {
        if (!boss.isAlive() || !boss.state().fighting()) { clearPersistent(boss); return; }
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) { clearPersistent(boss); return; }
        // The first storm waits 300 to 519 ticks, because nextInt(220) yields 0 to 219.
        State state = STATES.computeIfAbsent(boss.getUUID(), ignored -> new State(300 + boss.getRandom().nextInt(220)));
        state.tick(boss, target);
    }

    public static void clearPersistent(PaimonEntity boss) {
        State state = STATES.remove(boss.getUUID());
        if (state != null) state.clear(boss);
    }

    private static final class State {
        private final List<Skull> skulls = new ArrayList<>();
        private int cooldown;
        private int stormTicks;
        private int spawnCooldown;
        private int stormFx = -1;
        private int serial;
        private boolean phaseTwo;
        private Vec3 center = Vec3.ZERO;

        private State(int cooldown) { this.cooldown = cooldown; }

        private void tick(PaimonEntity boss, LivingEntity target) {
            // When no storm is running and the cooldown has reached zero, start() sets stormTicks
            // and execution falls through, so the first storm tick runs in the same call.
            if (stormTicks <= 0) {
                if (cooldown > 0) { cooldown--; return; }
                start(boss, target);
            }
            // Re-read every tick, so a phase change mid-storm switches the caps, spawn rates and
            // sounds at once.
            phaseTwo = boss.secondPhase();
            stormTicks--;
            // Moves 4% (5.5% in phase two) of the remaining gap per tick, so the storm center
            // trails the target instead of snapping to it.
            center = center.lerp(PaimonHitboxes.ground(boss, target.position()), phaseTwo ? 0.055 : 0.040);
            // (stormTicks & 3) == 0 updates the storm effect only every fourth tick.
            if (stormFx >= 0 && (stormTicks & 3) == 0) boss.effects().move(stormFx, center.add(0.0, phaseTwo ? 7.5 : 6.0, 0.0), center);
            if (spawnCooldown > 0) spawnCooldown--;
            int cap = phaseTwo ? 32 : 24;
            // No new waves are spawned in the last 30 ticks of a storm, and the live count is held
            // below 24 (32 in phase two).
            if (spawnCooldown <= 0 && stormTicks > 30 && skulls.size() < cap) {
                spawnWave(boss, target);
                spawnCooldown = phaseTwo ? 7 + boss.getRandom().nextInt(4) : 10 + boss.getRandom().nextInt(5);
            }
            // Plays the ambient sound every 46 ticks, skipping the final tick.
            if (stormTicks > 0 && stormTicks % 46 == 0) {
                boss.level().playSound(null, boss.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, phaseTwo ? 1.55f : 1.2f, phaseTwo ? 0.54f : 0.66f);
            }
            Iterator<Skull> iterator = skulls.iterator();
            while (iterator.hasNext()) if (updateSkull(boss, target, iterator.next())) iterator.remove();
            // At storm end, any skulls still flying are removed silently by clearSkulls without
            // exploding, and the next cooldown is 760 to 1119 ticks in phase two, or 980 to 1399.
            if (stormTicks <= 0) {
                if (stormFx >= 0) { boss.effects().remove(stormFx); stormFx = -1; }
                clearSkulls(boss);
                cooldown = phaseTwo ? 760 + boss.getRandom().nextInt(360) : 980 + boss.getRandom().nextInt(420);
            }
        }

        private void start(PaimonEntity boss, LivingEntity target) {
            phaseTwo = boss.secondPhase();
            // A storm lasts 520 to 600 ticks in phase two and 420 to 500 otherwise.
            stormTicks = phaseTwo ? 520 + boss.getRandom().nextInt(81) : 420 + boss.getRandom().nextInt(81);
            spawnCooldown = phaseTwo ? 16 : 22;
            center = PaimonHitboxes.ground(boss, target.position());
            // Drops leftover skulls and their effects before a new storm begins.
            clearSkulls(boss);
            stormFx = boss.effects().add(MoveId.FUNERAL_CONSTELLATION, 4, center.add(0.0, phaseTwo ? 7.5 : 6.0, 0.0), center,
                    phaseTwo ? 38.0f : 32.0f, stormTicks, 5100 + boss.getRandom().nextInt(5000));
            boss.level().playSound(null, boss.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE,
                    phaseTwo ? 3.1f : 2.6f, phaseTwo ? 0.53f : 0.64f);
            boss.level().playSound(null, boss.blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE,
                    phaseTwo ? 2.1f : 1.7f, phaseTwo ? 0.70f : 0.80f);
        }

        private void spawnWave(PaimonEntity boss, LivingEntity target) {
            // Each wave is one skull, with a 42% chance (16% before phase two) of a second one.
            int count = phaseTwo
                    ? 1 + (boss.getRandom().nextFloat() < 0.42f ? 1 : 0)
                    : 1 + (boss.getRandom().nextFloat() < 0.16f ? 1 : 0);
            for (int i = 0; i < count; i++) {
                // The cap is checked again for each skull, so a two-skull wave at 23 of 24 adds
                // only one.
                if (skulls.size() >= (phaseTwo ? 32 : 24)) return;
                // Leads the target by its current velocity times 1.4 (1.8), predicting where it is
                // heading.
                Vec3 playerLead = target.position().add(target.getDeltaMovement().scale(phaseTwo ? 1.8 : 1.4));
                double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
                double spawnRadius = phaseTwo ? 31.0 + boss.getRandom().nextDouble() * 17.0 : 25.0 + boss.getRandom().nextDouble() * 15.0;
                double height = phaseTwo ? 21.0 + boss.getRandom().nextDouble() * 12.0 : 18.0 + boss.getRandom().nextDouble() * 10.0;
                // Spawns on a random bearing, 25 to 40 blocks out and 18 to 28 up from the lead
                // point (31 to 48 out and 21 to 33 up in phase two).
                Vec3 spawn = playerLead.add(Math.cos(angle) * spawnRadius, height, Math.sin(angle) * spawnRadius);
                Vec3 aimOffset = new Vec3((boss.getRandom().nextDouble() - 0.5) * (phaseTwo ? 7.0 : 9.0), 0.0,
                        (boss.getRandom().nextDouble() - 0.5) * (phaseTwo ? 7.0 : 9.0));
                // The aim is scattered up to ±4.5 (±3.5) blocks on x and z, snapped to the ground,
                // and raised 0.85 blocks.
                Vec3 aim = PaimonHitboxes.ground(boss, playerLead.add(aimOffset)).add(0.0, 0.85, 0.0);
                Vec3 direction = aim.subtract(spawn);
                // Guards normalize() against a zero vector when spawn and aim coincide.
                if (direction.lengthSqr() < 1.0e-8) direction = new Vec3(0.0, -1.0, 0.0);
                int life = phaseTwo ? 112 + boss.getRandom().nextInt(30) : 122 + boss.getRandom().nextInt(32);
                float radius = phaseTwo ? 2.25f : 1.90f;
                float damage = phaseTwo ? 9.5f : 7.0f;
                int fx = boss.effects().add(MoveId.FUNERAL_CONSTELLATION, 3, spawn, aim, phaseTwo ? 1.30f : 1.10f,
                        life, 7200 + serial * 23 + boss.getId());
                // Starts at speed 0.31 (0.34) toward the aim, and serial gives each skull a
                // distinct wander pattern and effect seed.
                skulls.add(new Skull(serial++, spawn, direction.normalize().scale(phaseTwo ? 0.34 : 0.31),
                        aim, life, radius, damage, fx, phaseTwo));
            }
        }

        private boolean updateSkull(PaimonEntity boss, LivingEntity target, Skull skull) {
            skull.age++;
            // The aim keeps tracking only until 12 ticks before the end of the skull's life, after
            // which it stays fixed for the final approach.
            if (skull.age < skull.life - 12) {
                Vec3 targetLead = target.position().add(target.getDeltaMovement().scale(skull.phaseTwo ? 1.85 : 1.45));
                // hash01 of serial and age gives a repeatable angle per skull and tick, which
                // jitters the aim around a ring 3.8 (2.8) blocks wide centred on the target's lead
                // point.
                double wanderAngle = hash01(skull.serial * 73L + skull.age * 19L) * Math.PI * 2.0;
                double wanderRadius = skull.phaseTwo ? 2.8 : 3.8;
                Vec3 desiredAim = PaimonHitboxes.ground(boss, targetLead.add(Math.cos(wanderAngle) * wanderRadius,
                        0.0, Math.sin(wanderAngle) * wanderRadius)).add(0.0, 0.85, 0.0);
                skull.aim = skull.aim.lerp(desiredAim, skull.phaseTwo ? 0.040 : 0.028);
            }
            Vec3 desired = skull.aim.subtract(skull.position);
            Vec3 currentDir = skull.velocity.lengthSqr() < 1.0e-8 ? new Vec3(0.0, -1.0, 0.0) : skull.velocity.normalize();
            Vec3 wantedDir = desired.lengthSqr() < 1.0e-8 ? currentDir : desired.normalize();
            double turn = skull.phaseTwo ? 0.046 : 0.034;
            // Blends only 3.4% (4.6%) of the wanted direction into the current heading each tick,
            // which caps how sharply a skull can turn.
            Vec3 direction = currentDir.scale(1.0 - turn).add(wantedDir.scale(turn));
            // Falls back to wantedDir if the blend nearly cancels out, so normalize() below stays
            // defined.
            if (direction.lengthSqr() < 1.0e-8) direction = wantedDir;
            // Speed rises 0.006 per tick up to 0.52 (0.58), for example from 0.31 to the cap in 35
            // ticks.
            double speed = Math.min(skull.phaseTwo ? 0.58 : 0.52, skull.velocity.length() + 0.006);
            skull.velocity = direction.normalize().scale(speed);
            skull.position = skull.position.add(skull.velocity);
            if (skull.fx >= 0 && (skull.age & 1) == 0) boss.effects().move(skull.fx, skull.position, skull.aim);

            Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
            double contact = skull.phaseTwo ? 1.20 : 1.05;
            // Contact is ignored for the first 12 ticks and is measured to a point 45% up the
            // target's height, within 1.05 (1.20) blocks.
            if (skull.age > 12 && targetCenter.distanceToSqr(skull.position) <= contact * contact) {
                explode(boss, skull, skull.position);
                return true;
            }
            if (skull.age >= skull.life) {
                explode(boss, skull, skull.position);
                return true;
            }
            return false;
        }

        private void explode(PaimonEntity boss, Skull skull, Vec3 center) {
            PaimonBlockBreaking.burst(boss, center, skull.radius);
            if (skull.fx >= 0) boss.effects().remove(skull.fx);
            // The box is only a broad filter; the distance check below trims hits to a sphere of
            // the skull's radius around a point 45% up each entity.
            AABB box = new AABB(center, center).inflate(skull.radius, skull.radius, skull.radius);
            double radiusSq = skull.radius * skull.radius;
            for (LivingEntity entity : boss.level().getEntitiesOfClass(LivingEntity.class, box, PaimonHitboxes::enemy)) {
                Vec3 sample = entity.position().add(0.0, entity.getBbHeight() * 0.45, 0.0);
                if (sample.distanceToSqr(center) > radiusSq) continue;
                // Knockback applies only when hurt() reports that damage landed.
                if (entity.hurt(boss.damageSources().mobAttack(boss), skull.damage)) {
                    Vec3 push = entity.position().subtract(center);
                    Vec3 flat = new Vec3(push.x, 0.0, push.z);
                    // Uses +x when the entity stands straight above or below the blast, since a
                    // zero flat vector cannot be normalized.
                    if (flat.lengthSqr() < 1.0e-8) flat = new Vec3(1.0, 0.0, 0.0);
                    flat = flat.normalize().scale(skull.phaseTwo ? 0.46 : 0.36);
                    entity.push(flat.x, skull.phaseTwo ? 0.16 : 0.12, flat.z);
                }
            }
            boss.effects().add(MoveId.FUNERAL_CONSTELLATION, 2, center, center.add(0.0, skull.phaseTwo ? 2.8 : 2.3, 0.0),
                    skull.radius, skull.phaseTwo ? 24 : 22, 11000 + skull.serial * 31 + boss.getId());
            boss.level().playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                    skull.phaseTwo ? 1.15f : 0.95f, skull.phaseTwo ? 0.78f : 0.90f);
        }

        /**
         * Called from clearPersistent; resetting stormTicks means a State reused later starts from
         * its cooldown.
         */
        private void clear(PaimonEntity boss) {
            if (stormFx >= 0) { boss.effects().remove(stormFx); stormFx = -1; }
            clearSkulls(boss);
            stormTicks = 0;
        }

        private void clearSkulls(PaimonEntity boss) {
            for (Skull skull : skulls) if (skull.fx >= 0) boss.effects().remove(skull.fx);
            skulls.clear();
        }
    }

    /**
     * Holds one projectile's fixed settings, taken from the phase at spawn time, plus its mutable
     * flight state.
     */
    private static final class Skull {
        private final int serial;
        private final int life;
        private final float radius;
        private final float damage;
        private final int fx;
        private final boolean phaseTwo;
        private Vec3 position;
        private Vec3 velocity;
        private Vec3 aim;
        private int age;
        private Skull(int serial, Vec3 position, Vec3 velocity, Vec3 aim, int life, float radius, float damage, int fx, boolean phaseTwo) {
            this.serial = serial; this.position = position; this.velocity = velocity; this.aim = aim;
            this.life = life; this.radius = radius; this.damage = damage; this.fx = fx; this.phaseTwo = phaseTwo;
        }
    }

    // SplitMix64 finalizer mapped to a double in [0, 1).
    private static double hash01(long value) {
        long x = value + 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 31);
        return (x >>> 11) * 1.1102230246251565e-16;
    }
}
