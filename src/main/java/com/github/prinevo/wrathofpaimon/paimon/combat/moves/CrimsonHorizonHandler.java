/*
 * Runs a timed boss attack in which the boss rises to hover, charges, then sweeps a damaging beam
 * whose foot slowly chases the target, and later erupts the trail that foot leaves behind. begin
 * fixes the first hover and aim points, and update drives each phase by comparing the move's tick
 * against fixed tick marks. While the beam deals damage, sampleTrail turns beam-foot positions
 * into trail points, and each new pair becomes a fused segment. The static ACTIVE map, keyed by
 * boss UUID, lets tickPersistent keep erupting segments after finish, until endPersistent removes
 * the remaining effects and the map entry.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Crimson Horizon.
 *
 * Paimon rises to a hover point, then fires a beam down at the ground that
 * slowly tracks the target. The beam deals damage while it fires and leaves a
 * crimson trail behind its foot. Each trail segment erupts once its fuse runs
 * out, even after the cast itself has finished. If Paimon dies or leaves the
 * fight, the remaining eruptions are cancelled.
 */
public final class CrimsonHorizonHandler extends PaimonMove {
    /**
     * Phase marks in move ticks: the rise lasts through tick 30, the charge effect appears at 34,
     * the beam at 58, and damage runs from 70 through 262 inclusive.
     */
    private static final int RISE_END = 30, FORMATION_START = 34, BEAM_CREATE = 58,
        DAMAGE_START = 70, BEAM_END = 262;
    /**
     * Aim updates every 2 ticks from 58 to 262, which is 103 updates; beam strikes every 6 ticks
     * from 70 to 262, which is 33 strikes.
     */
    private static final int AIM_INTERVAL = 2, DAMAGE_INTERVAL = 6;
    private static final int MAX_TRAIL_POINTS = 128,
        MAX_INSERTED_POINTS_PER_SAMPLE = 6;
    /**
     * The fuse is 400 ticks, and the segment effect lives 8 ticks longer than that, so it outlasts
     * the fuse until the eruption removes it explicitly.
     */
    private static final int TRAIL_FUSE_TICKS = 20 * 20;
    private static final int TRAIL_EFFECT_PADDING = 8;
    private static final double HOVER_HEIGHT = 8.6, HOVER_BACK = 1.5,
        TRACK_STEP = 0.46, TRAIL_POINT_SPACING = 0.74, BEAM_RADIUS = 0.88,
        ERUPTION_RADIUS = 4.8;
    private static final float BEAM_DAMAGE = 4.8F,
        ERUPTION_DAMAGE = 12.5F;
    /**
     * Holds at most one handler per boss, so the trail can outlive the move object's turn in
     * combat.
     */
    private static final Map<UUID, CrimsonHorizonHandler> ACTIVE =
        new ConcurrentHashMap<>();
    private final List<Vec3> trailPoints = new ArrayList<>();
    private final List<TrailSegment> trailSegments = new ArrayList<>();
    private Vec3 hoverPoint = Vec3.ZERO, beamFoot = Vec3.ZERO,
        beamFacing = new Vec3(0, 0, 1);
    /**
     * An effect id of -1 means no live effect; nextDetonation indexes the first segment that has
     * not erupted yet.
     */
    private int chargeEffect = -1, beamEffect = -1, nextDetonation;
    /**
     * castFinished is set once the beam phase ends; persistentDone makes endPersistent run only
     * once.
     */
    private boolean castFinished, persistentDone;

    public CrimsonHorizonHandler(PaimonEntity boss) {
        super(boss, MoveId.CRIMSON_HORIZON);
    }

    /**
     * Does nothing for a boss with no registered handler; a dead boss or one out of the fight
     * cancels all eruptions still pending.
     */
    public static void tickPersistent(PaimonEntity boss) {
        CrimsonHorizonHandler handler = ACTIVE.get(boss.getUUID());
        if (handler == null) return;
        if (!boss.isAlive() || !boss.state().fighting()) {
            handler.endPersistent();
            return;
        }
        handler.tickTrailDetonations();
    }

    public static boolean hasPersistentTrail(PaimonEntity boss) {
        CrimsonHorizonHandler handler = ACTIVE.get(boss.getUUID());
        return handler != null && !handler.persistentDone;
    }

    public static void clearPersistent(PaimonEntity boss) {
        CrimsonHorizonHandler handler = ACTIVE.get(boss.getUUID());
        if (handler != null) handler.endPersistent();
    }

    @Override protected void begin() {
        WopAudio.moveStart(boss, "CrimsonHorizonHandler");
        // A previous handler for the same boss is cut off with its pending eruptions cancelled,
        // and this handler is then registered.
        CrimsonHorizonHandler old = ACTIVE.put(boss.getUUID(), this);
        if (old != null && old != this) {
            old.endPersistent();
            ACTIVE.put(boss.getUUID(), this);
        }
        boss.getNavigation().stop(); boss.setNoGravity(true);
        boss.animate(14);
        // The foot is raised 0.045 above the ground and aimed at the target with a 0.3 lead.
        beamFoot = ground(predictedTarget(0.3)).add(0, 0.045, 0);
        beamFacing = facingTo(beamFoot);
        // The hover point sits 1.5 blocks behind the boss, away from the target, and 8.6 blocks
        // up.
        hoverPoint = boss.position()
            .subtract(beamFacing.scale(HOVER_BACK))
            .add(0, HOVER_HEIGHT, 0);
        boss.face(beamFacing);
    }

    @Override protected void update() {
        boss.getNavigation().stop(); boss.setNoGravity(true);
        // Through tick 30 the boss only flies toward the hover point and holds its facing.
        if (tick <= RISE_END) {
            commitToward(hoverPoint, 0.78, 0.50);
            boss.face(beamFacing); return;
        }
        boss.setDeltaMovement(Vec3.ZERO);
        // On the first tick after the rise, the aim is re-anchored to where the boss actually
        // stopped, and the target is retargeted with no lead.
        if (tick == RISE_END + 1) {
            hoverPoint = boss.position();
            beamFoot = ground(predictedTarget(0)).add(0, 0.045, 0);
            beamFacing = facingTo(beamFoot);
            boss.face(beamFacing);
            boss.animate(15);
        }
        if (tick == FORMATION_START) {
            chargeEffect = boss.effects().add(MoveId.CRIMSON_HORIZON,
                4, muzzle(), beamFoot, 0.72F,
                28, 1700);
            castSound(0.56F);
        }
        // The two charge pulses at ticks 42 and 50 rise in pitch, from 0.64 to 0.64 + 8 × 0.015 =
        // 0.76.
        if (tick == FORMATION_START + 8 || tick == FORMATION_START + 16)
            castSound(0.64F + (tick - FORMATION_START - 8) * 0.015F);
        if (tick == BEAM_CREATE) {
            // The beam effect lasts 209 ticks, so it would run to tick 267, but update removes it
            // at tick 262.
            beamEffect = boss.effects().add(MoveId.CRIMSON_HORIZON,
                3, muzzle(), beamFoot, 0.72F,
                209, 1800);
            castSound(0.84F);
        }
        if (tick >= BEAM_CREATE && tick <= BEAM_END &&
            (tick - BEAM_CREATE) % AIM_INTERVAL == 0) updateBeamAim();
        if (tick == DAMAGE_START) {
            sampleTrail(beamFoot);
            castSound(0.98F);
        }
        if (tick >= DAMAGE_START && tick <= BEAM_END) {
            if ((tick - DAMAGE_START) % DAMAGE_INTERVAL == 0) {
                clearHit(); beamStrike(muzzle(), beamFoot, BEAM_RADIUS,
                    BEAM_DAMAGE);
            }
            if ((tick - DAMAGE_START) % 2 == 0) sampleTrail(beamFoot);
        }
        if (tick == BEAM_END) {
            if (beamEffect >= 0) {
                boss.effects().remove(beamEffect); beamEffect = -1;
            }
            if (chargeEffect >= 0) {
                boss.effects().remove(chargeEffect); chargeEffect = -1;
            }
            castSound(0.72F);
        }
    }

    /**
     * The foot moves at most 0.46 blocks per update, which is 0.23 per tick, while the facing
     * turns 10.5% of the way toward it. A target that moves faster therefore outruns the beam.
     */
    private void updateBeamAim() {
        Vec3 wanted = ground(predictedTarget(0.12)).add(0, 0.045, 0);
        beamFoot = stepToward(beamFoot, wanted, TRACK_STEP);
        Vec3 desiredFacing = facingTo(beamFoot);
        beamFacing = blendDirection(beamFacing, desiredFacing, 0.105);
        boss.face(beamFacing); boss.setDeltaMovement(Vec3.ZERO);
        if (chargeEffect >= 0)
            boss.effects().move(chargeEffect, muzzle(), beamFoot);
        if (beamEffect >= 0)
            boss.effects().move(beamEffect, muzzle(), beamFoot);
    }

    /**
     * Fills the gap from the last point with evenly spaced points. A 2.0 block move gives ceil(2.0
     * / 0.74) = 3 points, at 1/3, 2/3 and the full distance. A 10 block move would need 14, is
     * capped at 6, and so leaves points about 1.67 apart.
     */
    private void sampleTrail(Vec3 point) {
        if (trailPoints.size() >= MAX_TRAIL_POINTS) return;
        if (trailPoints.isEmpty()) { trailPoints.add(point); return; }
        Vec3 last = trailPoints.get(trailPoints.size() - 1);
        double distance = last.distanceTo(point);
        if (distance < TRAIL_POINT_SPACING) return;
        int inserts = Math.min(MAX_INSERTED_POINTS_PER_SAMPLE,
            Math.max(1,
                (int) Math.ceil(distance / TRAIL_POINT_SPACING)));
        for (int i = 1; i <= inserts && trailPoints.size() < MAX_TRAIL_POINTS;
             i++) {
            Vec3 next = last.lerp(point, (double) i / inserts);
            Vec3 previous = trailPoints.get(trailPoints.size() - 1);
            // A point within about 0.12 blocks (the square root of 0.015) of the previous point is
            // skipped, so no zero-length segment is made.
            if (previous.distanceToSqr(next) < 0.015D) continue;
            trailPoints.add(next);
            spawnTrailSegment(previous, next);
        }
    }

    /**
     * Segments are appended in creation order with a constant fuse, so their detonation ticks
     * never decrease; the seeds 2100+index and 3100+index keep each segment's effects distinct.
     */
    private void spawnTrailSegment(Vec3 from, Vec3 to) {
        int index = trailSegments.size();
        int effectId = boss.effects().add(MoveId.CRIMSON_HORIZON,
            1, from, to,
            3.2F, TRAIL_FUSE_TICKS
            + TRAIL_EFFECT_PADDING, 2100 + index);
        trailSegments.add(new TrailSegment(from, to, effectId,
            boss.tickCount + TRAIL_FUSE_TICKS, 3100 + index));
    }

    /**
     * Erupts every segment whose tick has come due, so a fast sweep can set off several in one
     * tick; clearHit runs once per such batch, not once per segment.
     */
    private void tickTrailDetonations() {
        if (persistentDone || trailSegments.isEmpty()) {
            if (castFinished && trailSegments.isEmpty()) endPersistent();
            return;
        }
        boolean cleared = false, detonated = false;
        while (nextDetonation < trailSegments.size()) {
            TrailSegment segment = trailSegments.get(nextDetonation);
            if (boss.tickCount < segment.detonateTick) break;
            if (!cleared) { clearHit(); cleared = true; }
            if (segment.effectId >= 0) {
                boss.effects().remove(segment.effectId);
                segment.effectId = -1;
            }
            // The damage capsule is lifted 0.85 above the trail line and has a 4.8 radius.
            Vec3 a = segment.from.add(0, 0.85, 0),
                 b = segment.to.add(0, 0.85, 0);
            capsule(a, b, ERUPTION_RADIUS, ERUPTION_DAMAGE);
            boss.effects().add(MoveId.CRIMSON_HORIZON,
                2, segment.from,
                segment.to, 4.8F, 72, segment.seed);
            nextDetonation++; detonated = true;
        }
        // Sounds on the first eruption and on every sixth; the pitch climbs 0.006 per eruption,
        // for example 0.52 + 0.36 at the 60th, until it caps at 0.98.
        if (detonated && (nextDetonation == 1 || nextDetonation % 6 == 0))
            castSound(0.52F + Math.min(0.46F, nextDetonation * 0.006F));
        if (castFinished && nextDetonation >= trailSegments.size())
            endPersistent();
    }

    /**
     * The beam starts 0.78 ahead of the boss and 2.1 above its feet.
     */
    private Vec3 muzzle() {
        return boss.position().add(beamFacing.scale(0.78))
            .add(0, 2.1, 0);
    }

    /**
     * Uses the horizontal direction only; it falls back to the move direction, then to +Z, when
     * the target lies straight above or below.
     */
    private Vec3 facingTo(Vec3 point) {
        Vec3 flat = PaimonHitboxes.flat(point.subtract(boss.position()));
        if (flat.lengthSqr() < 1e-8) flat = PaimonHitboxes.flat(direction);
        if (flat.lengthSqr() < 1e-8) flat = new Vec3(0, 0, 1);
        return flat.normalize();
    }

    /**
     * For example, with the current point 1.0 away and a step of 0.46, the result is 46% of the
     * way there; when 0.3 away, the target is returned exactly.
     */
    private static Vec3 stepToward(Vec3 current, Vec3 target, double maxStep) {
        Vec3 delta = target.subtract(current);
        double distance = delta.length();
        if (distance <= maxStep || distance < 1e-8) return target;
        return current.add(delta.scale(maxStep / distance));
    }

    /**
     * Mixes unit vectors linearly, then renormalizes; a mix that cancels out returns the desired
     * direction.
     */
    private static Vec3 blendDirection(Vec3 current, Vec3 desired,
                                       double amount) {
        if (desired.lengthSqr() < 1e-8) return current;
        Vec3 a = current.lengthSqr() < 1e-8 ? desired.normalize()
            : current.normalize();
        Vec3 b = desired.normalize();
        Vec3 mixed = a.scale(1 - amount).add(b.scale(amount));
        return mixed.lengthSqr() < 1e-8 ? b : mixed.normalize();
    }

    /**
     * Only segments from nextDetonation onward still hold effects, because erupted ones cleared
     * theirs. The two-argument remove leaves a newer handler's registration in place.
     */
    private void endPersistent() {
        if (persistentDone) return;
        persistentDone = true;
        if (chargeEffect >= 0) {
            boss.effects().remove(chargeEffect); chargeEffect = -1;
        }
        if (beamEffect >= 0) {
            boss.effects().remove(beamEffect); beamEffect = -1;
        }
        for (int i = nextDetonation; i < trailSegments.size(); i++) {
            TrailSegment segment = trailSegments.get(i);
            if (segment.effectId >= 0) {
                boss.effects().remove(segment.effectId);
                segment.effectId = -1;
            }
        }
        ACTIVE.remove(boss.getUUID(), this);
    }

    /**
     * Only the beam ends here; a non-empty trail keeps the handler registered so that
     * tickPersistent can still erupt it.
     */
    @Override public void finish() {
        castFinished = true;
        if (chargeEffect >= 0) {
            boss.effects().remove(chargeEffect); chargeEffect = -1;
        }
        if (beamEffect >= 0) {
            boss.effects().remove(beamEffect); beamEffect = -1;
        }
        boss.setDeltaMovement(Vec3.ZERO); boss.setNoGravity(false);
        if (trailSegments.isEmpty()) endPersistent();
        super.finish();
    }

    /**
     * Recovery starts 8 ticks after the beam ends, at tick 270.
     */
    @Override public boolean recovering() { return tick >= BEAM_END + 8; }

    /**
     * effectId is mutable so a segment can mark its fuse effect as removed by setting it to -1.
     */
    private static final class TrailSegment {
        private final Vec3 from, to;
        private int effectId;
        private final int detonateTick, seed;

        private TrailSegment(Vec3 from, Vec3 to, int effectId,
                             int detonateTick, int seed) {
            this.from = from; this.to = to; this.effectId = effectId;
            this.detonateTick = detonateTick; this.seed = seed;
        }
    }
}
