/*
 * Runs a five-spear volley that keeps flying after the boss's move ends. begin() registers the
 * handler in a per-boss map, creates a halo effect and parks one spear effect at each formation
 * slot behind the boss. The static tickPersistent() then drives tickVolley() for as long as the
 * handler stays registered, launching spear i at volley tick 22 + 14·i (22, 36, 50, 64, 78). Each
 * launched spear homes on the target, sweeps a damage capsule along its path and is retired after
 * 54 ticks. The last spear ends at volley tick 132, after which endPersistent() removes any
 * leftover effects and unregisters the handler.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ImperialHaloBarrageHandler extends PaimonMove {
    private static final int SPEAR_COUNT = 5;
    private static final int FIRST_LAUNCH = 22;
    private static final int LAUNCH_GAP = 14;
    private static final int FLIGHT_TICKS = 54;
    private static final int FULL_HOMING_TICKS = 22;
    private static final int SOFT_HOMING_TICKS = 32;
    private static final int CAST_RELEASE_TICK = 44;

    private static final double SPEAR_LENGTH = 5.25;
    private static final double SPEAR_SPEED_MIN = 0.82;
    private static final double SPEAR_SPEED_MAX = 1.68;
    private static final double HIT_RADIUS = 0.5;
    private static final float SPEAR_DAMAGE = 10.5F;
    private static final double FORMATION_BACK = 4.9;
    /**
     * The three offset tables are read by spear index and must each hold SPEAR_COUNT entries.
     * Together they lay the spears out as an arch: the middle spear sits highest and slightly
     * ahead, and the outer spears sit 4.25 to each side, low and 0.52 behind.
     */
    private static final double[] SIDE_OFFSETS = {-4.25, -2.15, 0.0, 2.15, 4.25};
    private static final double[] UP_OFFSETS = {0.10, 1.22, 1.82, 1.22, 0.10};
    private static final double[] BACK_OFFSETS = {0.52, 0.16, -0.10, 0.16, 0.52};

    /**
     * Holds one handler per boss UUID, and it outlives the move object's own run. tickPersistent,
     * hasPersistentVolley and clearPersistent all look up the volley through this map.
     */
    private static final Map<UUID, ImperialHaloBarrageHandler> ACTIVE = new ConcurrentHashMap<>();

    private final Vec3[] spearCenters = new Vec3[SPEAR_COUNT];
    private final Vec3[] spearVelocities = new Vec3[SPEAR_COUNT];
    /**
     * These are effect handles, where -1 means no effect is attached. Every remove path resets the
     * slot to -1 so that nothing is removed twice.
     */
    private final int[] spearEffects = new int[SPEAR_COUNT];
    private final boolean[] launched = new boolean[SPEAR_COUNT];
    private final boolean[] finished = new boolean[SPEAR_COUNT];
    private Vec3 formationForward = new Vec3(0.0, 0.0, 1.0);
    private Vec3 formationSide = new Vec3(1.0, 0.0, 0.0);
    private Vec3 formationCenter = Vec3.ZERO;
    private int haloEffect = -1;
    /**
     * Counts ticks of the volley itself and is separate from the move's inherited tick, so launch
     * timing keeps going after finish().
     */
    private int persistentTick;
    private boolean persistentDone;

    public ImperialHaloBarrageHandler(PaimonEntity boss) {
        super(boss, MoveId.IMPERIAL_HALO_BARRAGE);
        for (int i = 0; i < SPEAR_COUNT; i++) spearEffects[i] = -1;
    }

    public static void tickPersistent(PaimonEntity boss) {
        ImperialHaloBarrageHandler handler = ACTIVE.get(boss.getUUID());
        if (handler == null) return;
        // Ends the volley if the map entry belongs to a different boss instance with the same
        // UUID, or if the boss has died or stopped fighting.
        if (handler.boss != boss || !boss.isAlive() || !boss.state().fighting()) {
            handler.endPersistent();
            return;
        }
        handler.tickVolley();
    }

    public static boolean hasPersistentVolley(PaimonEntity boss) {
        ImperialHaloBarrageHandler handler = ACTIVE.get(boss.getUUID());
        return handler != null && !handler.persistentDone;
    }

    @Override
    protected void begin() {
        WopAudio.moveStart(boss, "ImperialHaloBarrageHandler");
        // The second put keeps this handler mapped after the older volley is torn down. The old
        // handler's endPersistent only unmaps its own entry.
        ImperialHaloBarrageHandler old = ACTIVE.put(boss.getUUID(), this);
        if (old != null && old != this) {
            old.endPersistent();
            ACTIVE.put(boss.getUUID(), this);
        }

        boss.animate(20);
        boss.getNavigation().stop();
        formationForward = horizontalDirectionToTarget();
        rebuildBasis();
        updateFormationAnchor();
        boss.face(formationForward);
        haloEffect = boss.effects().add(MoveId.IMPERIAL_HALO_BARRAGE, 4,
                formationCenter,
                formationCenter.add(formationForward),
                6.8F, 150, 860);

        for (int i = 0; i < SPEAR_COUNT; i++) {
            Vec3 center = formationSocket(i);
            spearCenters[i] = center;
            // A tiny forward velocity gives the spear effect a direction to point in before
            // launch.
            spearVelocities[i] = formationForward.scale(0.01);
            spearEffects[i] = boss.effects().add(MoveId.IMPERIAL_HALO_BARRAGE, 3,
                    spearBase(center, formationForward),
                    spearTip(center, formationForward),
                    1.0F, 150, 900 + i);
        }
    }

    @Override
    protected void update() {
        // Turn the formation toward the target during the opening ticks.
        if (tick <= 30) {
            boss.getNavigation().stop();
            Vec3 desired = horizontalDirectionToTarget();
            formationForward = blendDirection(formationForward, desired, 0.13);
            rebuildBasis();
            boss.face(formationForward);
        }
        if (tick == 10 || tick == 19 || tick == 28) {
            // Pitch rises with the tick: tick 10 gives 0.71 and tick 28 gives about 0.87.
            castSound(0.62F + tick * 0.009F);
        }
    }

    private void tickVolley() {
        // Stays inert once the volley has ended, even if it is still reachable through a stale
        // reference.
        if (persistentDone) return;
        persistentTick++;

        // Keep re-aiming the formation during the first ticks of the volley.
        if (persistentTick <= 30) {
            Vec3 desired = horizontalDirectionToTarget();
            formationForward = blendDirection(formationForward, desired, 0.105);
            rebuildBasis();
        }
        updateFormationAnchor();
        if (haloEffect >= 0) boss.effects().move(haloEffect, formationCenter, formationCenter.add(formationForward));

        for (int i = 0; i < SPEAR_COUNT; i++) {
            int launchTick = FIRST_LAUNCH + i * LAUNCH_GAP;
            // Until launch, a spear is pinned to its socket each tick, so it follows the boss and
            // the turning formation.
            if (!launched[i]) {
                Vec3 center = formationSocket(i);
                spearCenters[i] = center;
                spearVelocities[i] = formationForward.scale(0.01);
                moveSpearEffect(i, center, formationForward);
                if (persistentTick >= launchTick) {
                    launched[i] = true;
                    // Runs once per launch, before that spear's first capsule sweep.
                    clearHit();
                    spearVelocities[i] = initialVelocity(i, center);
                    boss.effects().add(MoveId.IMPERIAL_HALO_BARRAGE, 1,
                            center.subtract(formationForward.scale(0.55)),
                            center.add(formationForward.scale(1.75)),
                            1.35F, 8, 950 + i);
                    castSound(0.86F + i * 0.035F);
                }
                continue;
            }
            if (finished[i]) continue;
            int flightAge = persistentTick - launchTick;
            // A spear is retired after 54 ticks of flight. For example, spear 4 launches at 78 and
            // retires at volley tick 132.
            if (flightAge >= FLIGHT_TICKS) { finishSpear(i); continue; }

            Vec3 oldCenter = spearCenters[i];
            Vec3 velocity = spearVelocities[i];
            // Uses a smoothstep over 15 ticks to ramp from 0.82 to 1.68. At age 7.5 the progress
            // is 0.5, which gives a speed of 1.25.
            double speedProgress = smooth(Math.min(1.0, flightAge / 15.0));
            double wantedSpeed = SPEAR_SPEED_MIN + (SPEAR_SPEED_MAX - SPEAR_SPEED_MIN) * speedProgress;

            if (flightAge < SOFT_HOMING_TICKS) {
                Vec3 desiredVector = liveTargetPoint(i, flightAge).subtract(oldCenter);
                if (desiredVector.lengthSqr() > 1.0E-8) {
                    Vec3 wanted = desiredVector.normalize().scale(wantedSpeed);
                    // Strong homing grows with age: 0.055 at age 0 and about 0.131 at age 21. Ages
                    // 22 to 31 use a weak 0.026 pull, and from age 32 the spear flies straight.
                    double blend = flightAge < FULL_HOMING_TICKS
                            ? 0.055 + flightAge * 0.0036
                            : 0.026;
                    velocity = velocity.scale(1.0 - blend).add(wanted.scale(blend));
                }
            }
            if (flightAge < 7) {
                // Brief sideways fan-out around the middle spear at the start of flight.
                double spread = (i - 2.0) * 0.018;
                // The arc peaks at age 3, where sin(π/2) = 1. There the outer spears (i = 0 or 4)
                // are pushed 0.036 sideways and the middle spear is not pushed.
                double arc = Math.sin(((flightAge + 1.0) / 8.0) * Math.PI);
                velocity = velocity.add(formationSide.scale(spread * arc));
            }
            if (velocity.lengthSqr() < 1.0E-8) velocity = formationForward.scale(wantedSpeed);
            double speed = velocity.length();
            // Keeps the speed between 78% of the ramped target speed and the full target speed, so
            // homing blends cannot stall or overshoot a spear.
            if (speed > wantedSpeed) velocity = velocity.scale(wantedSpeed / speed);
            else if (speed < wantedSpeed * 0.78) velocity = velocity.normalize().scale(wantedSpeed * 0.78);

            Vec3 newCenter = oldCenter.add(velocity);
            spearVelocities[i] = velocity;
            spearCenters[i] = newCenter;
            moveSpearEffect(i, newCenter, velocity);
            // Sweeps from the old to the new center so that a fast spear cannot step over a target
            // between ticks.
            capsule(oldCenter, newCenter, HIT_RADIUS, SPEAR_DAMAGE);
        }

        // Removes the halo 7 ticks after the last launch, at volley tick 85, while the spears are
        // still in flight.
        if (haloEffect >= 0 && persistentTick >= FIRST_LAUNCH + (SPEAR_COUNT - 1) * LAUNCH_GAP + 7) {
            boss.effects().remove(haloEffect);
            haloEffect = -1;
        }

        boolean allFinished = true;
        for (boolean value : finished) {
            if (!value) {
                allFinished = false;
                break;
            }
        }
        if (allFinished) endPersistent();
    }

    /**
     * Measures from 1.65 above the boss's feet toward the middle spear's aim point and flattens
     * the result. If that is degenerate it falls back to the inherited direction, then to +Z.
     */
    private Vec3 horizontalDirectionToTarget() {
        Vec3 source = boss.position().add(0.0, 1.65, 0.0);
        Vec3 desired = liveTargetPoint(2, 0).subtract(source);
        Vec3 flat = PaimonHitboxes.flat(desired);
        if (flat.lengthSqr() < 1.0E-8) flat = PaimonHitboxes.flat(direction);
        if (flat.lengthSqr() < 1.0E-8) flat = new Vec3(0.0, 0.0, 1.0);
        return flat.normalize();
    }

    private void rebuildBasis() {
        Vec3 flat = PaimonHitboxes.flat(formationForward);
        if (flat.lengthSqr() < 1.0E-8) flat = new Vec3(0.0, 0.0, 1.0);
        formationForward = flat.normalize();
        // Horizontal perpendicular to the forward direction.
        formationSide = new Vec3(-formationForward.z, 0.0, formationForward.x);
        if (formationSide.lengthSqr() < 1.0E-8) formationSide = new Vec3(1.0, 0.0, 0.0);
        formationSide = formationSide.normalize();
    }

    private void updateFormationAnchor() {
        Vec3 source = boss.position().add(0.0, 1.72, 0.0);
        // Places the formation center 4.9 behind the boss and 1.90 above its feet.
        formationCenter = source.subtract(formationForward.scale(FORMATION_BACK)).add(0.0, 0.18, 0.0);
    }

    private Vec3 formationSocket(int index) {
        return formationCenter.add(formationSide.scale(SIDE_OFFSETS[index]))
                .add(0.0, UP_OFFSETS[index], 0.0)
                .subtract(formationForward.scale(BACK_OFFSETS[index]));
    }

    private Vec3 liveTargetPoint(int index, int flightAge) {
        LivingEntity target = boss.getTarget();
        if (target != null && target.isAlive()) {
            Vec3 motion = target.getDeltaMovement();
            // The lead on target motion shrinks as the spear closes in: 1.30 before age 10, 0.85
            // before age 20, then 0.35. Vertical motion is always led by 0.30.
            double prediction = flightAge < 10 ? 1.30 : flightAge < 20 ? 0.85 : 0.35;
            // Each spear aims slightly to the side of the target, spread around the middle spear.
            double lateral = (index - 2.0) * 0.09;
            return target.getEyePosition()
                    .add(motion.x * prediction, motion.y * 0.30, motion.z * prediction)
                    .add(formationSide.scale(lateral));
        }
        // With no live target, the aim point is 28 blocks ahead along the spear's current heading,
        // which keeps homing pointed straight on.
        Vec3 velocity = spearVelocities[index];
        Vec3 fallback = velocity.lengthSqr() < 1.0E-8 ? formationForward : velocity.normalize();
        return spearCenters[index].add(fallback.scale(28.0));
    }

    private Vec3 initialVelocity(int index, Vec3 center) {
        Vec3 desired = liveTargetPoint(index, 0).subtract(center);
        if (desired.lengthSqr() < 1.0E-8) desired = formationForward;
        Vec3 sidePush = formationSide.scale((index - 2.0) * 0.055);
        // Launch direction is mostly the formation heading (0.74) with a 0.26 pull toward the
        // target, plus a side push of up to ±0.11 on the outer spears. It is normalized to the
        // minimum speed of 0.82.
        Vec3 mixed = formationForward.scale(0.74).add(desired.normalize().scale(0.26)).add(sidePush);
        if (mixed.lengthSqr() < 1.0E-8) mixed = desired.normalize();
        return mixed.normalize().scale(SPEAR_SPEED_MIN);
    }

    private void moveSpearEffect(int index, Vec3 center, Vec3 direction) {
        // Spears whose effect is already removed are skipped.
        if (spearEffects[index] < 0) return;
        Vec3 dir = direction.lengthSqr() < 1.0E-8 ? formationForward : direction.normalize();
        boss.effects().move(spearEffects[index],
                spearBase(center, dir),
                spearTip(center, dir));
    }

    private static Vec3 blendDirection(Vec3 current, Vec3 desired, double amount) {
        if (desired.lengthSqr() < 1.0E-8) return current;
        Vec3 a = current.lengthSqr() < 1.0E-8 ? desired.normalize() : current.normalize();
        Vec3 b = desired.normalize();
        Vec3 result = a.scale(1.0 - amount).add(b.scale(amount));
        // Falls back to the desired direction when the current and desired directions cancel out,
        // for example opposite vectors at amount 0.5.
        return result.lengthSqr() < 1.0E-8 ? b : result.normalize();
    }

    private static Vec3 spearBase(Vec3 center, Vec3 direction) {
        // The base sits 44% of the length behind the center and the tip 56% ahead. With length
        // 5.25 that is 2.31 back and 2.94 forward.
        return center.subtract(direction.scale(SPEAR_LENGTH * 0.44));
    }

    private static Vec3 spearTip(Vec3 center, Vec3 direction) {
        return center.add(direction.scale(SPEAR_LENGTH * 0.56));
    }

    private void finishSpear(int index) {
        // Idempotent. The spear's effect is swapped for a short effect at its last position, aimed
        // along its heading.
        if (finished[index]) return;
        finished[index] = true;
        if (spearEffects[index] >= 0) {
            boss.effects().remove(spearEffects[index]);
            spearEffects[index] = -1;
        }
        Vec3 center = spearCenters[index];
        Vec3 velocity = spearVelocities[index];
        Vec3 dir = velocity.lengthSqr() < 1.0E-8 ? formationForward : velocity.normalize();
        boss.effects().add(MoveId.IMPERIAL_HALO_BARRAGE, 2,
                center, center.add(dir), 2.2F, 11, 980 + index);
    }

    public static void clearPersistent(PaimonEntity boss) {
        // Unmaps before ending, so the handler is gone from the map even if it had already
        // finished.
        ImperialHaloBarrageHandler handler = ACTIVE.remove(boss.getUUID());
        if (handler != null) handler.endPersistent();
    }

    private void endPersistent() {
        if (persistentDone) return;
        persistentDone = true;
        if (haloEffect >= 0) {
            boss.effects().remove(haloEffect);
            haloEffect = -1;
        }
        for (int i = 0; i < SPEAR_COUNT; i++) {
            if (spearEffects[i] >= 0) {
                boss.effects().remove(spearEffects[i]);
                spearEffects[i] = -1;
            }
        }
        // This is a conditional remove, so a newer handler registered under the same UUID stays
        // mapped.
        ACTIVE.remove(boss.getUUID(), this);
    }

    private static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        // Smoothstep clamped to 0 to 1. For example, 0.25 maps to 0.15625 and 0.5 maps to 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    @Override
    public void finish() {
        // The volley keeps running after the move itself finishes.
        super.finish();
    }

    @Override
    public boolean recovering() { return tick >= CAST_RELEASE_TICK; }
}
