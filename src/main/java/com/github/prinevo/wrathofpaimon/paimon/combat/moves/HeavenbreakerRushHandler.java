/*
 * Runs a recurring boss attack in which three obelisks hang in a triangle around the target, then
 * fall one at a time, dealing impact damage and sending out expanding ground shockwaves. A static
 * map keyed by boss UUID holds one controller per boss; `tickPassive` drives it every tick and
 * `begin` can start a cycle early. Each tick the controller first advances falling obelisks and
 * live shockwaves, then either counts down the cooldown or advances the active cycle and schedules
 * drops. Obelisk and shockwave state is shared between these steps, so landings and waves keep
 * resolving after a cycle ends.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonBlockBreaking;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HeavenbreakerRushHandler extends PaimonMove {
    /**
     * Drops happen at active ages 70, 150, 230, 310, 390 and 470, cycling through obelisk indices
     * 0, 1, 2, 0, 1, 2; the last one lands at about age 534, after the 500-tick cycle has closed.
     */
    private static final int OBELISK_COUNT = 3, INITIAL_DELAY = 120, ACTIVE_TICKS = 500, COOLDOWN_TICKS = 520, FIRST_DROP = 70, DROP_GAP = 80, DROP_COUNT = 6, FALL_TICKS = 64, REFORM_DELAY = 50, SHOCKWAVE_TICKS = 60, SHOCKWAVE_DAMAGE_INTERVAL = 4;
    private static final double CORNER_RADIUS = 24.0, SKY_HEIGHT = 34.0, SHOCKWAVE_RADIUS = 22.0, SHOCKWAVE_WIDTH = 1.10, IMPACT_RADIUS = 3.5;
    private static final float IMPACT_DAMAGE = 10.0F, SHOCKWAVE_DAMAGE = 6.0F;
    /**
     * One controller per boss UUID, which lets the passive tick and the move's `begin` share the
     * same cycle state.
     */
    private static final Map<UUID, HeavenbreakerRushHandler> PASSIVES = new ConcurrentHashMap<>();
    private final Obelisk[] obelisks = new Obelisk[OBELISK_COUNT];
    private final List<Shockwave> shockwaves = new ArrayList<>();
    /**
     * `cooldown` is only decremented while no cycle is active, so the wait between the end of one
     * cycle and the start of the next is the full 520 ticks.
     */
    private int cooldown = INITIAL_DELAY, activeAge = -1, nextDropAge, drops, cycle;
    private Vec3 anchor = Vec3.ZERO;
    private double rotation;

    public HeavenbreakerRushHandler(PaimonEntity boss) {
        super(boss, MoveId.HEAVENBREAKER_RUSH);
        for (int i = 0; i < OBELISK_COUNT; i++) obelisks[i] = new Obelisk();
    }

    /**
     * A stored handler whose `boss` is a different entity object with the same UUID is shut down
     * and replaced. Any loss of life, fight state or target also tears the handler down, so a new
     * fight restarts from the 120-tick initial delay.
     */
    public static void tickPassive(PaimonEntity boss) {
        HeavenbreakerRushHandler h = PASSIVES.get(boss.getUUID());
        if (h != null && h.boss != boss) {
            h.shutdown();
            PASSIVES.remove(boss.getUUID(), h);
            h = null;
        }
        if (!boss.isAlive() || !boss.state().fighting() || boss.getTarget() == null) {
            if (h != null) {
                h.shutdown();
                PASSIVES.remove(boss.getUUID(), h);
            }
            return;
        }
        if (h == null) {
            h = new HeavenbreakerRushHandler(boss);
            PASSIVES.put(boss.getUUID(), h);
        }
        h.tickController();
    }

    public static boolean active(PaimonEntity boss) {
        HeavenbreakerRushHandler h = PASSIVES.get(boss.getUUID());
        return h != null && h.activeAge >= 0;
    }

    public static void clearPassive(PaimonEntity boss) {
        HeavenbreakerRushHandler h = PASSIVES.remove(boss.getUUID());
        if (h != null) h.shutdown();
    }

    @Override
    protected void begin() {
        WopAudio.moveStart(boss, "HeavenbreakerRushHandler");
        // When a controller is already registered, this instance is not used; the existing one
        // starts the cycle instead, so two cycles never run side by side for the same boss.
        HeavenbreakerRushHandler active = PASSIVES.computeIfAbsent(boss.getUUID(), id -> this);
        active.activateCycle();
    }

    @Override
    protected void update() {
    }

    @Override
    public boolean recovering() {
        return tick >= 1;
    }

    /**
     * Falling obelisks and shockwaves are ticked before the cycle check, so they still resolve
     * during cooldown.
     */
    private void tickController() {
        tickFallingObelisks();
        tickShockwaves();
        if (activeAge < 0) {
            if (cooldown > 0) cooldown--;
            if (cooldown <= 0) activateCycle();
            return;
        }
        activeAge++;
        // A `while` loop rather than an `if` lets several overdue drops fire on the same tick.
        // `drops % OBELISK_COUNT` reuses each obelisk twice per cycle.
        while (drops < DROP_COUNT && activeAge >= nextDropAge) {
            dropObelisk(drops % OBELISK_COUNT);
            drops++;
            nextDropAge += DROP_GAP;
        }
        if (activeAge >= ACTIVE_TICKS) endCycle();
    }

    private void activateCycle() {
        // This is the same guard as in `tickPassive`, repeated because `begin` can reach this
        // method without passing through it.
        if (!boss.isAlive() || !boss.state().fighting() || boss.getTarget() == null) return;
        clearObeliskEffects();
        shockwaves.clear();
        cycle++;
        activeAge = 0;
        drops = 0;
        nextDropAge = FIRST_DROP;
        cooldown = COOLDOWN_TICKS;
        // Every obelisk position is fixed here from the target's position at cycle start, so
        // moving afterwards does not shift the pattern.
        anchor = ground(boss.getTarget().position());
        rotation = boss.getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < OBELISK_COUNT; i++) {
            // The obelisks sit 120 degrees apart on a 24-block circle, starting from a random
            // rotation.
            double angle = rotation + i * Math.PI * 2.0 / OBELISK_COUNT;
            Vec3 impact = ground(anchor.add(Math.cos(angle) * CORNER_RADIUS, 0.0, Math.sin(angle) * CORNER_RADIUS));
            // Each obelisk hangs 2.2 blocks higher than the previous one: 34, 36.2 and 38.4 above
            // the impact point.
            Vec3 sky = impact.add(0.0, SKY_HEIGHT + i * 2.2, 0.0);
            Obelisk o = obelisks[i];
            o.impact = impact;
            o.sky = sky;
            o.falling = false;
            o.impactTick = -1;
            o.reformTick = -1;
            o.fallEffect = -1;
            spawnSuspended(i);
        }
        castSound(0.56F);
    }

    private void spawnSuspended(int index) {
        Obelisk o = obelisks[index];
        if (o.suspendedEffect >= 0) boss.effects().remove(o.suspendedEffect);
        // The lifetime covers the rest of the cycle plus 40 ticks. For example, at active age 184
        // it is 500 − 184 + 40 = 356; outside a cycle, and never below that, it is 80.
        int life = activeAge < 0 ? 80 : Math.max(80, ACTIVE_TICKS - activeAge + 40);
        o.suspendedEffect = boss.effects().add(MoveId.HEAVENBREAKER_RUSH, 4, o.sky, o.impact, 3.6F, life, 1000 + cycle * 100 + index);
    }

    private void dropObelisk(int index) {
        Obelisk o = obelisks[index];
        // An obelisk that is still falling is skipped, but the caller has already counted the
        // drop.
        if (o.falling) return;
        if (o.suspendedEffect >= 0) {
            boss.effects().remove(o.suspendedEffect);
            o.suspendedEffect = -1;
        }
        o.falling = true;
        o.reformTick = -1;
        // Impact time is measured in boss ticks, not active age, so the landing still happens
        // after `endCycle` resets `activeAge`.
        o.impactTick = boss.tickCount + FALL_TICKS;
        o.fallEffect = boss.effects().add(MoveId.HEAVENBREAKER_RUSH, 3, o.sky, o.impact, 3.8F, FALL_TICKS + 4, 2000 + cycle * 100 + drops);
        castSound(0.68F + index * 0.05F);
    }

    private void tickFallingObelisks() {
        for (int i = 0; i < OBELISK_COUNT; i++) {
            Obelisk o = obelisks[i];
            if (o.falling && boss.tickCount >= o.impactTick) {
                if (o.fallEffect >= 0) {
                    boss.effects().remove(o.fallEffect);
                    o.fallEffect = -1;
                }
                o.falling = false;
                damageGroundedImpact(o.impact, IMPACT_RADIUS, IMPACT_DAMAGE);
                shockwaves.add(new Shockwave(o.impact, boss.tickCount));
                boss.effects().add(MoveId.HEAVENBREAKER_RUSH, 2, o.impact, o.impact.add(0.0, .01, 0.0), 22.0F, SHOCKWAVE_TICKS + 10, 3000 + cycle * 100 + i * 10 + drops);
                castSound(0.92F);
                // Reforming is only scheduled when there is room for another full fall before the
                // cycle ends. Below active age 432 (500 − 64 − 4) the obelisk reappears 50 ticks
                // later. For example, a drop at age 70 lands at 134 and reforms at 184, ahead of
                // its next drop at 310.
                if (activeAge >= 0 && activeAge < ACTIVE_TICKS - FALL_TICKS - 4)
                    o.reformTick = boss.tickCount + REFORM_DELAY;
                else
                    o.reformTick = -1;
            }
            if (!o.falling && o.reformTick >= 0 && boss.tickCount >= o.reformTick) {
                o.reformTick = -1;
                // If the cycle ended in the meantime, the reform tick is consumed and nothing is
                // spawned.
                if (activeAge >= 0) spawnSuspended(i);
            }
        }
    }

    private void tickShockwaves() {
        for (Iterator<Shockwave> it = shockwaves.iterator(); it.hasNext(); ) {
            Shockwave wave = it.next();
            int age = boss.tickCount - wave.startTick;
            if (age > SHOCKWAVE_TICKS) {
                it.remove();
                continue;
            }
            // Damage is applied on ages 4, 8, … 60, which is 15 pulses per wave.
            if (age >= 2 && age % SHOCKWAVE_DAMAGE_INTERVAL == 0) {
                double t = Math.min(1.0, age / (double) SHOCKWAVE_TICKS);
                // Ease-out growth: the ring expands fast at first, then slows. At age 4, t is
                // about 0.067 and the radius is about 4.8; at age 60 it reaches 1.4 + 20.6 = 22,
                // matching `SHOCKWAVE_RADIUS`.
                double eased = 1.0 - Math.pow(1.0 - t, 2.6);
                double radius = 1.4 + 20.6 * eased;
                damageGroundedWave(wave, radius);
            }
        }
    }

    private void damageGroundedImpact(Vec3 center, double radius, float damage) {
        PaimonBlockBreaking.cylinder(boss, center, radius, center.y - 1.0, center.y + 2.5);
        // The box limits the entity query; the circular check below then trims its corners.
        AABB box = new AABB(center.x - radius, center.y - 1.0, center.z - radius, center.x + radius, center.y + 2.5, center.z + radius);
        for (LivingEntity entity : boss.level().getEntitiesOfClass(LivingEntity.class, box, this::canDamage)) {
            if (!entity.onGround()) continue;
            double dx = entity.getX() - center.x, dz = entity.getZ() - center.z;
            if (dx * dx + dz * dz > radius * radius) continue;
            entity.hurt(boss.damageSources().mobAttack(boss), damage);
        }
    }

    private void damageGroundedWave(Shockwave wave, double radius) {
        PaimonBlockBreaking.ring(boss, wave.center, radius, SHOCKWAVE_WIDTH, wave.center.y - 1.0, wave.center.y + 2.5);
        // The extra 1.5 blocks only widens the query box. The hit test below still uses the exact
        // band from `inner` to `extent`.
        double outer = radius + SHOCKWAVE_WIDTH + 1.5;
        AABB box = new AABB(wave.center.x - outer, wave.center.y - 1.0, wave.center.z - outer, wave.center.x + outer, wave.center.y + 2.5, wave.center.z + outer);
        double inner = Math.max(0.0, radius - SHOCKWAVE_WIDTH);
        double extent = radius + SHOCKWAVE_WIDTH;
        for (LivingEntity entity : boss.level().getEntitiesOfClass(LivingEntity.class, box, this::canDamage)) {
            // Only entities on the ground are hurt, so jumping over the ring avoids it. The `hit`
            // set limits each wave to one hit per entity.
            if (!entity.onGround() || wave.hit.contains(entity.getUUID())) continue;
            double dx = entity.getX() - wave.center.x, dz = entity.getZ() - wave.center.z, d2 = dx * dx + dz * dz;
            if (d2 < inner * inner || d2 > extent * extent) continue;
            // An entity is recorded only when `hurt` reports success, so a rejected hit can land
            // on a later pulse.
            if (entity.hurt(boss.damageSources().mobAttack(boss), SHOCKWAVE_DAMAGE)) wave.hit.add(entity.getUUID());
        }
    }

    private boolean canDamage(LivingEntity entity) {
        return entity != boss && entity.isAlive() && !entity.isSpectator();
    }

    /**
     * Falling obelisks and their effects are left alone here so in-flight drops can still land;
     * only the hanging effects and pending reforms are cleared.
     */
    private void endCycle() {
        activeAge = -1;
        cooldown = COOLDOWN_TICKS;
        for (Obelisk o : obelisks) {
            if (o.suspendedEffect >= 0) {
                boss.effects().remove(o.suspendedEffect);
                o.suspendedEffect = -1;
            }
            o.reformTick = -1;
        }
    }

    /**
     * Removes every effect still held by an obelisk and resets its fall and reform state. Used at
     * cycle start and on shutdown.
     */
    private void clearObeliskEffects() {
        for (Obelisk o : obelisks) {
            if (o.suspendedEffect >= 0) boss.effects().remove(o.suspendedEffect);
            if (o.fallEffect >= 0) boss.effects().remove(o.fallEffect);
            o.suspendedEffect = -1;
            o.fallEffect = -1;
            o.falling = false;
            o.impactTick = -1;
            o.reformTick = -1;
        }
    }

    private void shutdown() {
        clearObeliskEffects();
        shockwaves.clear();
        activeAge = -1;
        cooldown = INITIAL_DELAY;
    }

    private static final class Obelisk {
        private Vec3 sky = Vec3.ZERO, impact = Vec3.ZERO;
        /**
         * A value of -1 means no effect handle or no scheduled tick.
         */
        private int suspendedEffect = -1, fallEffect = -1, impactTick = -1, reformTick = -1;
        private boolean falling;
    }

    private static final class Shockwave {
        private final Vec3 center;
        private final int startTick;
        /**
         * UUIDs of entities this wave has already damaged.
         */
        private final Set<UUID> hit = new HashSet<>();

        private Shockwave(Vec3 center, int startTick) {
            this.center = center;
            this.startTick = startTick;
        }
    }
}
