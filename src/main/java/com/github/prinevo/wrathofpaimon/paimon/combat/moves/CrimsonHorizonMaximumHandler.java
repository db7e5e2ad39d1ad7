/*
 * Runs a timed boss attack. The boss rises to a hover point and builds a formation effect. Seven
 * beams then sweep rings around the target and deal periodic damage, after which they converge
 * into one heavy beam that ends in an explosion with knockback. update() reads the inherited tick
 * counter and picks phases by comparing it to the constants. The per-beam arrays carry positions
 * from tracking into damage and convergence, so each phase picks up where the last one stopped.
 * Effect handles use -1 for "none" so that finish() can remove whatever is still alive.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonBlockBreaking;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CrimsonHorizonMaximumHandler extends PaimonMove {
    /**
     * Sizes every per-beam array and sets the angular spacing of 2π/7 between beams.
     */
    private static final int BEAM_COUNT = 7;
    /**
     * Phase boundaries are tick numbers tested as ranges in update(), so they must stay in
     * increasing order; for example, tracking runs on ticks 58–175 and convergence on ticks
     * 176–217.
     */
    private static final int RISE_END = 28;
    private static final int CHAT_TICK = 31;
    private static final int FORMATION_START = 38;
    private static final int BEAMS_START = 58;
    private static final int DAMAGE_START = 70;
    private static final int CONVERGE_START = 176;
    private static final int FINAL_BEAM_START = 218;
    private static final int FINAL_BEAM_DAMAGE_START = 226;
    private static final int MERGE_CLEANUP = 230;
    private static final int FINAL_IMPACT = 254;
    private static final int FINAL_BEAM_END = 260;
    private static final int RECOVERY_START = 286;

    /**
     * Damage checks run every second tick. A player who is hurt is then skipped until 10 ticks
     * later.
     */
    private static final int SATELLITE_CHECK_INTERVAL = 2;
    private static final int SATELLITE_HIT_COOLDOWN = 10;
    private static final int FINAL_HIT_COOLDOWN = 10;

    private static final double HOVER_HEIGHT = 10.0;
    private static final double HOVER_BACK = 1.8;
    private static final double EMITTER_RADIUS = 2.65;
    /**
     * Even beams orbit at 9.0. Odd beams orbit at 4.2 + (i%3)*1.25: beam 1 at 5.45, beam 3 at 4.2
     * and beam 5 at 6.7.
     */
    private static final double TRACK_RADIUS_MIN = 4.2;
    private static final double TRACK_RADIUS_MAX = 9.0;
    /**
     * Largest distance a beam end may move per tick, plus 0.014 per beam index.
     */
    private static final double TRACK_STEP = 0.34;

    private static final double SATELLITE_DAMAGE_RADIUS = 1.18;
    private static final float  SATELLITE_DAMAGE = 9.0F;
    private static final double FINAL_BEAM_RADIUS = 4.25;
    private static final float  FINAL_BEAM_DAMAGE = 18.0F;
    private static final double FINAL_EXPLOSION_RADIUS = 12.5;
    private static final float  FINAL_EXPLOSION_DAMAGE = 34.0F;

    /**
     * beamEnds holds the live ground hit points. convergeStarts and convergeOrigins are snapshots
     * taken when convergence begins, and beamEffects holds effect handles, with -1 meaning none.
     */
    private final Vec3[] beamEnds = new Vec3[BEAM_COUNT];
    private final Vec3[] convergeStarts = new Vec3[BEAM_COUNT];
    private final Vec3[] convergeOrigins = new Vec3[BEAM_COUNT];
    private final int[] beamEffects = new int[BEAM_COUNT];
    /**
     * Maps each player to the first tick on which they may be hurt again; absent players default
     * to 0, so they can be hit at once.
     */
    private final Map<UUID, Integer> satelliteNextHit = new HashMap<>();
    private final Map<UUID, Integer> finalNextHit = new HashMap<>();

    private Vec3 hoverPoint = Vec3.ZERO;
    private Vec3 beamFacing = new Vec3(0, 0, 1);
    private Vec3 finalPoint = Vec3.ZERO;
    private Vec3 finalOrigin = Vec3.ZERO;
    private int formationEffect = -1;
    private int finalBeamEffect = -1;
    /**
     * Horizontal angle of the initial facing; beam i sits at orbitBase + i*2π/7.
     */
    private double orbitBase;

    public CrimsonHorizonMaximumHandler(PaimonEntity boss) {
        super(boss, MoveId.CRIMSON_HORIZON);
        // Lasts at least 310 ticks (RECOVERY_START + 24), or longer if THRONEBREAKER's duration is
        // larger.
        duration = Math.max(MoveId.THRONEBREAKER.duration, RECOVERY_START + 24);
        // Marking every slot -1 lets the move and remove guards skip beams that were never
        // spawned, for example when finish() runs before tick 58.
        Arrays.fill(beamEffects, -1);
        Arrays.fill(convergeOrigins, Vec3.ZERO);
    }

    @Override
    protected void begin() {
        WopAudio.moveStart(boss, "CrimsonHorizonMaximumHandler");
        boss.getNavigation().stop();
        boss.setNoGravity(true);
        boss.animate(14);

        Vec3 target = ground(predictedTarget(0.25));
        beamFacing = facingTo(target);
        // Hover point is 1.8 blocks behind the boss along its facing and 10 blocks up.
        hoverPoint = boss.position().subtract(beamFacing.scale(HOVER_BACK)).add(0, HOVER_HEIGHT, 0);
        orbitBase = Math.atan2(beamFacing.z, beamFacing.x);

        // Seeds the ends so that stepToward has a start point; they are recomputed around the
        // target at tick 58.
        for (int i = 0; i < BEAM_COUNT; i++) {
            beamEnds[i] = initialBeamEnd(i, target);
            convergeStarts[i] = beamEnds[i];
        }
        boss.face(beamFacing);
    }

    @Override
    protected void update() {
        boss.getNavigation().stop();
        boss.setNoGravity(true);

        // During ticks 0–28 the boss only climbs toward the hover point, and the early return
        // skips every later phase.
        if (tick <= RISE_END) {
            commitToward(hoverPoint, 0.82, 0.54);
            boss.face(beamFacing);
            return;
        }
        // From tick 29 on, motion is zeroed every tick, so with gravity off the boss holds still.
        boss.setDeltaMovement(Vec3.ZERO);

        // Records where the rise actually ended.
        if (tick == 29) {
            hoverPoint = boss.position();
            boss.animate(15);
            boss.face(beamFacing);
        }
        if (tick == CHAT_TICK) {
            boss.say("crimson_maximum", 94);
            castSound(0.42F);
        }
        if (tick == FORMATION_START) {
            formationEffect = boss.effects().add(MoveId.THRONEBREAKER, 4,
                    focusPoint(), ground(predictedTarget(0.0)), 3.4F, 198, 6400);
            castSound(0.58F);
        }
        // Pitches are 0.66 at tick 46 and 0.66 + 6*0.025 = 0.81 at tick 52.
        if (tick == 46 || tick == 52) castSound(0.66F + (tick - 46) * 0.025F);

        if (tick == BEAMS_START) {
            LivingEntity targetEntity = boss.getTarget();
            // Uses the current target's position when one exists; otherwise it uses the ground
            // under predictedTarget(0.0).
            Vec3 center = targetEntity == null ? ground(predictedTarget(0.0)) : ground(targetEntity.position());
            for (int i = 0; i < BEAM_COUNT; i++) {
                beamEnds[i] = initialBeamEnd(i, center);
                beamEffects[i] = boss.effects().add(MoveId.THRONEBREAKER, 3,
                        emitter(i, 0.0), beamEnds[i], 0.78F, 120 + 40 + 18, 6500 + i);
            }
            castSound(0.86F);
        }

        // Tracking runs every tick from 58 to 175. Damage starts at tick 70 on even offsets (70,
        // 72, … 174).
        if (tick >= BEAMS_START && tick < CONVERGE_START) {
            updateSatelliteBeams();
            if (tick >= DAMAGE_START && (tick - DAMAGE_START) % SATELLITE_CHECK_INTERVAL == 0) damageSatelliteBeams();
        }

        if (tick == CONVERGE_START) {
            boss.animate(24);
            // finalPoint and finalOrigin are fixed here and used unchanged by the final beam, its
            // damage and the explosion.
            finalPoint = ground(predictedTarget(0.45)).add(0, 0.10, 0);
            finalOrigin = focusPoint().add(0, 0.34, 0);
            // time is 118 here. Each origin snapshot uses the same spin formula (time*0.010) as
            // tracking, so the beams do not jump when convergence starts.
            double time = tick - BEAMS_START;
            for (int i = 0; i < BEAM_COUNT; i++) {
                convergeStarts[i] = beamEnds[i];
                convergeOrigins[i] = emitter(i, time * 0.010);
            }
            castSound(0.96F);
        }

        // Convergence covers 42 ticks, 176–217.
        if (tick >= CONVERGE_START && tick < FINAL_BEAM_START) updateConvergence();

        // All seven beams are pinned onto the final beam's path so they overlap it until they are
        // removed.
        if (tick == FINAL_BEAM_START) {
            for (int i = 0; i < BEAM_COUNT; i++) {
                if (beamEffects[i] >= 0) boss.effects().move(beamEffects[i], finalOrigin, finalPoint);
            }
            finalBeamEffect = boss.effects().add(MoveId.THRONEBREAKER, 1,
                    finalOrigin, finalPoint, 5.35F, 52, 7000);
            castSound(1.08F);
        }

        if (tick >= FINAL_BEAM_START && tick <= FINAL_BEAM_END) {
            boss.face(facingTo(finalPoint));
            boss.setDeltaMovement(Vec3.ZERO);
            if (finalBeamEffect >= 0) boss.effects().move(finalBeamEffect, finalOrigin, finalPoint);
            // Pinning continues through tick 229, because the satellite beams are removed at 230.
            if (tick < MERGE_CLEANUP) {
                for (int i = 0; i < BEAM_COUNT; i++) {
                    if (beamEffects[i] >= 0) boss.effects().move(beamEffects[i], finalOrigin, finalPoint);
                }
            }
        }

        if (tick == MERGE_CLEANUP) {
            removeSatelliteBeams();
            if (formationEffect >= 0) {
                boss.effects().remove(formationEffect);
                formationEffect = -1;
            }
        }

        // Final-beam checks run on ticks 226, 228, … 252, which is 14 checks before the impact at
        // 254.
        if (tick >= FINAL_BEAM_DAMAGE_START && tick < FINAL_IMPACT && (tick - FINAL_BEAM_DAMAGE_START) % SATELLITE_CHECK_INTERVAL == 0) {
            damageFinalBeam();
        }

        if (tick == FINAL_IMPACT) {
            damageFinalExplosion();
            boss.effects().add(MoveId.THRONEBREAKER, 2,
                    finalPoint, finalPoint.add(0, 44.0, 0), 16.5F, 110, 7200);
            castSound(0.72F);
        }
        // The final beam effect lasts until tick 260, six ticks after the explosion.
        if (tick == FINAL_BEAM_END && finalBeamEffect >= 0) {
            boss.effects().remove(finalBeamEffect);
            finalBeamEffect = -1;
        }
    }

    /**
     * Each beam's wanted point circles the center at radius ring ± 0.9 wobble. Even beams turn
     * with positive angular speed and odd beams with negative, at 0.022 + 0.0022*i radians per
     * tick. stepToward limits how far the end moves each tick, so ends chase a moving target
     * instead of snapping to it. Facing then turns 6% per tick toward the average end point.
     */
    private void updateSatelliteBeams() {
        LivingEntity target = boss.getTarget();
        // Unlike tick 58, this also checks isAlive before trusting the target's position.
        Vec3 center = target != null && target.isAlive() ? ground(target.position()) : ground(predictedTarget(0.0));
        double time = tick - BEAMS_START;
        for (int i = 0; i < BEAM_COUNT; i++) {
            double ring = i % 2 == 0 ? TRACK_RADIUS_MAX : TRACK_RADIUS_MIN + (i % 3) * 1.25;
            double speed = 0.022 + i * 0.0022;
            double angle = orbitBase + i * Math.PI * 2.0 / BEAM_COUNT + time * speed * (i % 2 == 0 ? 1.0 : -1.0);
            double wobble = Math.sin(time * 0.04 + i * 1.37) * 0.9;
            Vec3 wanted = ground(center.add(
                    Math.cos(angle) * (ring + wobble),
                    0.0,
                    Math.sin(angle) * (ring + wobble)))
                    .add(0, 0.055, 0);
            // For example, beam 3 moves at most 0.34 + 3*0.014 = 0.382 blocks per tick.
            beamEnds[i] = stepToward(beamEnds[i], wanted, TRACK_STEP + i * 0.014);
            if (beamEffects[i] >= 0) {
                boss.effects().move(beamEffects[i], emitter(i, time * 0.010), beamEnds[i]);
            }
        }
        Vec3 average = averageBeamEnd();
        beamFacing = blendDirection(beamFacing, facingTo(average), 0.06);
        boss.face(beamFacing);
    }

    /**
     * Origins are computed once per check and shared by block breaking and the player tests. One
     * box covering every segment, inflated by radius + 2, serves as a coarse query, and a segment
     * distance test then decides the hit. A player inside several beams is hurt once per check,
     * and the cooldown is stored only when hurt() returns true.
     */
    private void damageSatelliteBeams() {
        double time = tick - BEAMS_START;
        Vec3[] origins = new Vec3[BEAM_COUNT];
        for (int i = 0; i < BEAM_COUNT; i++) origins[i] = emitter(i, time * 0.010);
        for (int i = 0; i < BEAM_COUNT; i++) PaimonBlockBreaking.capsule(boss, origins[i], beamEnds[i], SATELLITE_DAMAGE_RADIUS);
        AABB bounds = beamBounds(origins, beamEnds, SATELLITE_DAMAGE_RADIUS + 2.0);
        for (Player player : boss.level().getEntitiesOfClass(Player.class, bounds, this::validTarget)) {
            int next = satelliteNextHit.getOrDefault(player.getUUID(), 0);
            if (tick < next) continue;
            Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
            // Hit radius grows with body width; at width 0.6 it is 1.18 + 0.288 = 1.468.
            double allowed = SATELLITE_DAMAGE_RADIUS + player.getBbWidth() * 0.48;
            boolean inside = false;
            for (int i = 0; i < BEAM_COUNT; i++) {
                if (distanceToSegmentSqr(center, origins[i], beamEnds[i]) <= allowed * allowed) {
                    inside = true;
                    break;
                }
            }
            if (inside && player.hurt(boss.damageSources().mobAttack(boss), SATELLITE_DAMAGE)) {
                satelliteNextHit.put(player.getUUID(), tick + SATELLITE_HIT_COOLDOWN);
            }
        }
    }

    private void damageFinalBeam() {
        PaimonBlockBreaking.capsule(boss, finalOrigin, finalPoint, FINAL_BEAM_RADIUS);
        AABB bounds = new AABB(finalOrigin, finalPoint).inflate(FINAL_BEAM_RADIUS + 2.5);
        for (Player player : boss.level().getEntitiesOfClass(Player.class, bounds, this::validTarget)) {
            int next = finalNextHit.getOrDefault(player.getUUID(), 0);
            if (tick < next) continue;
            Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
            // At width 0.6 the allowed distance is 4.25 + 0.33 = 4.58.
            double allowed = FINAL_BEAM_RADIUS + player.getBbWidth() * 0.55;
            if (distanceToSegmentSqr(center, finalOrigin, finalPoint) <= allowed * allowed
                    && player.hurt(boss.damageSources().mobAttack(boss), FINAL_BEAM_DAMAGE)) {
                finalNextHit.put(player.getUUID(), tick + FINAL_HIT_COOLDOWN);
            }
        }
    }

    /**
     * The query box reaches 12.5 horizontally but only 9 vertically, and a spherical distance
     * check then trims it. Each player who is hurt is pushed 1.9 horizontally away from finalPoint
     * and 0.82 up. A player standing exactly on the point is pushed along +Z.
     */
    private void damageFinalExplosion() {
        Vec3 center = finalPoint.add(0, 0.9, 0);
        AABB bounds = new AABB(center, center).inflate(FINAL_EXPLOSION_RADIUS, 9.0, FINAL_EXPLOSION_RADIUS);
        PaimonBlockBreaking.burst(boss, center, FINAL_EXPLOSION_RADIUS, bounds);
        for (Player player : boss.level().getEntitiesOfClass(Player.class, bounds, this::validTarget)) {
            Vec3 playerCenter = player.position().add(0, player.getBbHeight() * 0.45, 0);
            double allowed = FINAL_EXPLOSION_RADIUS + player.getBbWidth() * 0.45;
            if (playerCenter.distanceToSqr(center) > allowed * allowed) continue;
            if (!player.hurt(boss.damageSources().mobAttack(boss), FINAL_EXPLOSION_DAMAGE)) continue;
            Vec3 away = player.position().subtract(finalPoint);
            Vec3 flat = new Vec3(away.x, 0, away.z);
            if (flat.lengthSqr() < 1.0e-8) flat = new Vec3(0, 0, 1);
            flat = flat.normalize();
            player.setDeltaMovement(player.getDeltaMovement().add(flat.scale(1.9)).add(0, 0.82, 0));
            player.hasImpulse = true;
        }
    }

    private boolean validTarget(Player player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    /**
     * progress runs from 0 to 41/42 ≈ 0.976. endQ reaches 1 once progress hits 0.72 (tick 207),
     * and originQ only starts at progress 0.2 (tick 185). At tick 217 originQ is about 0.97, so
     * tick 218 snaps the origins the rest of the way. The orbit offset scales with 1 - endQ, which
     * puts the ends exactly on finalPoint once endQ is 1.
     */
    private void updateConvergence() {
        float progress = (float) (tick - CONVERGE_START) / Math.max(1, FINAL_BEAM_START - CONVERGE_START);
        float endQ = smoother(clamp(progress / 0.72F));
        float originQ = smoother(clamp((progress - 0.20F) / 0.80F));
        for (int i = 0; i < BEAM_COUNT; i++) {
            double phase = i * Math.PI * 2.0 / BEAM_COUNT + progress * Math.PI * 1.65;
            // Orbit radius before shrinking is 0.75, 1.03 or 1.31, depending on i%3.
            double orbit = (1.0 - endQ) * (0.75 + (i % 3) * 0.28);
            Vec3 end = convergeStarts[i].lerp(finalPoint, endQ)
                    .add(Math.cos(phase) * orbit, Math.sin(phase * 1.7) * orbit * 0.18, Math.sin(phase) * orbit);
            Vec3 origin = convergeOrigins[i].lerp(finalOrigin, originQ);
            beamEnds[i] = end;
            if (beamEffects[i] >= 0) boss.effects().move(beamEffects[i], origin, end);
        }
        beamFacing = blendDirection(beamFacing, facingTo(finalPoint), 0.13);
        boss.face(beamFacing);
        boss.setDeltaMovement(Vec3.ZERO);
    }

    private Vec3 initialBeamEnd(int index, Vec3 center) {
        double angle = orbitBase + index * Math.PI * 2.0 / BEAM_COUNT;
        double radius = index % 2 == 0 ? TRACK_RADIUS_MAX : TRACK_RADIUS_MIN + (index % 3) * 1.25;
        return ground(center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius)).add(0, 0.055, 0);
    }

    /**
     * Places emitters on an ellipse across the boss's facing, 2.65 wide sideways and 2.65*0.72 ≈
     * 1.91 tall. The ellipse is centered 0.82 ahead of the boss and 2.55 up, and spin rotates all
     * seven positions together.
     */
    private Vec3 emitter(int index, double spin) {
        Vec3 forward = PaimonHitboxes.flat(beamFacing);
        if (forward.lengthSqr() < 1.0e-8) forward = new Vec3(0, 0, 1);
        forward = forward.normalize();
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        double angle = spin + index * Math.PI * 2.0 / BEAM_COUNT;
        double sideOffset = Math.cos(angle) * EMITTER_RADIUS;
        double heightOffset = Math.sin(angle) * EMITTER_RADIUS * 0.72;
        return boss.position().add(forward.scale(0.82)).add(side.scale(sideOffset)).add(0, 2.55 + heightOffset, 0);
    }

    private Vec3 focusPoint() {
        return boss.position().add(beamFacing.scale(0.88)).add(0, 2.55, 0);
    }

    private Vec3 averageBeamEnd() {
        Vec3 total = Vec3.ZERO;
        for (Vec3 point : beamEnds) total = total.add(point);
        return total.scale(1.0 / BEAM_COUNT);
    }

    /**
     * Returns a horizontal unit vector toward the point. If the point is directly above or below,
     * it falls back to the inherited direction, then to +Z.
     */
    private Vec3 facingTo(Vec3 point) {
        Vec3 flat = PaimonHitboxes.flat(point.subtract(boss.position()));
        if (flat.lengthSqr() < 1.0e-8) flat = PaimonHitboxes.flat(direction);
        if (flat.lengthSqr() < 1.0e-8) flat = new Vec3(0, 0, 1);
        return flat.normalize();
    }

    private void removeSatelliteBeams() {
        for (int i = 0; i < BEAM_COUNT; i++) {
            if (beamEffects[i] >= 0) {
                boss.effects().remove(beamEffects[i]);
                beamEffects[i] = -1;
            }
        }
    }

    /**
     * Smallest box holding every segment's endpoints, then grown by inflate on each side.
     */
    private static AABB beamBounds(Vec3[] starts, Vec3[] ends, double inflate) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < starts.length; i++) {
            Vec3 a = starts[i];
            Vec3 b = ends[i];
            minX = Math.min(minX, Math.min(a.x, b.x));
            minY = Math.min(minY, Math.min(a.y, b.y));
            minZ = Math.min(minZ, Math.min(a.z, b.z));
            maxX = Math.max(maxX, Math.max(a.x, b.x));
            maxY = Math.max(maxY, Math.max(a.y, b.y));
            maxZ = Math.max(maxZ, Math.max(a.z, b.z));
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(inflate);
    }

    /**
     * Projects the point onto the segment and clamps t to [0,1], so points beyond an end measure
     * to that end. A zero-length segment measures to a.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        if (len < 1.0e-10) return point.distanceToSqr(a);
        double t = point.subtract(a).dot(ab) / len;
        t = Math.max(0.0, Math.min(1.0, t));
        Vec3 closest = a.add(ab.scale(t));
        return point.distanceToSqr(closest);
    }

    /**
     * Moves at most maxStep along the line to target and returns target once it is within reach;
     * for example, at distance 1.0 with step 0.34 the point moves 0.34 of the way.
     */
    private static Vec3 stepToward(Vec3 current, Vec3 target, double maxStep) {
        Vec3 delta = target.subtract(current);
        double distance = delta.length();
        if (distance <= maxStep || distance < 1.0e-8) return target;
        return current.add(delta.scale(maxStep / distance));
    }

    /**
     * Weighted average of the two unit vectors, renormalized. If they cancel out exactly, it
     * returns the desired direction.
     */
    private static Vec3 blendDirection(Vec3 current, Vec3 desired, double amount) {
        if (desired.lengthSqr() < 1.0e-8) return current;
        Vec3 a = current.lengthSqr() < 1.0e-8 ? desired.normalize() : current.normalize();
        Vec3 b = desired.normalize();
        Vec3 mixed = a.scale(1.0 - amount).add(b.scale(amount));
        return mixed.lengthSqr() < 1.0e-8 ? b : mixed.normalize();
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Smootherstep 6t⁵ − 15t⁴ + 10t³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both
     * ends.
     */
    private static float smoother(float value) {
        float t = clamp(value);
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Removes any effect still alive, whatever phase the move stopped in. It also clears the
     * cooldown maps so a later run starts fresh, and restores the gravity that update() disables
     * every tick.
     */
    @Override
    public void finish() {
        removeSatelliteBeams();
        if (formationEffect >= 0) {
            boss.effects().remove(formationEffect);
            formationEffect = -1;
        }
        if (finalBeamEffect >= 0) {
            boss.effects().remove(finalBeamEffect);
            finalBeamEffect = -1;
        }
        satelliteNextHit.clear();
        finalNextHit.clear();
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setNoGravity(false);
        super.finish();
    }

    /**
     * Reports recovery from tick 286.
     */
    @Override
    public boolean recovering() {
        return tick >= RECOVERY_START;
    }
}
