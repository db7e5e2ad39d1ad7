/*
 * Runs one timed boss attack driven by the inherited tick counter: four relocations around a fixed
 * ground point, each dropping a tracking orb when a target exists, then a lift into the air, a
 * long charge, one large ground burst and a landing. begin fixes the orbit center and starting
 * angle, and update compares tick against the tick constants so each step fires once. Orbs sit in
 * the mines list, where update re-aims them for their first ticks and detonates each once its
 * impact tick arrives. Effect handles are held as ids, with -1 meaning none open, and finish and
 * cancel both remove any still open and restore gravity.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Four serial orbit-teleports with orbs, then a final aerial black sun drop. */
public final class BlackSunCollapseHandler extends PaimonMove {
    private static final int TELEPORT_COUNT = 4;
    /**
     * Relocation schedule, 32 ticks apart. update tests only the next unused index against the
     * current tick by equality, so entries must strictly increase and lie after tick 0, or later
     * entries never fire.
     */
    private static final int[] TELEPORT_TICKS = {14, 46, 78, 110};
    private static final double TELEPORT_RADIUS = 14.5D;
    /**
     * A quarter turn per relocation, so the four positions sit 90 degrees apart on the circle:
     * with base angle 0 the offsets from orbitCenter are (14.5, 0), (0, 14.5), (-14.5, 0) and (0,
     * -14.5) in x and z.
     */
    private static final double TELEPORT_STEP = Math.PI / 2.0D;
    private static final int ORB_TRACK_TICKS = 10;
    /**
     * An orb re-aims during its first 10 ticks and bursts 30 ticks after spawning, e.g. one
     * spawned at tick 14 locks at 24 and hits at 44.
     */
    private static final int ORB_IMPACT_DELAY = 30;
    private static final int ORB_VFX_LIFE = 34;
    private static final double ORB_IMPACT_RADIUS = 1.85D;
    private static final float ORB_IMPACT_DAMAGE = 8.2F;
    /**
     * Aerial timeline: the last orb, spawned at 110, lands at 140, before the lift at 148; the
     * charge shows from 154, the drop from 224, the burst lands at 278 and the boss lands at 296.
     */
    private static final int SKY_TELEPORT = 148;
    private static final int CHARGE_START = 154;
    private static final int DROP_START = 224;
    private static final int SPIRIT_IMPACT = 278;
    private static final int RETURN_TICK = 296;
    private static final double SKY_HEIGHT = 20.0D;
    private static final double HAND_OFFSET = 7.0D;
    private static final double SPIRIT_RADIUS = 10.5D;
    private static final float SPIRIT_DAMAGE = 18.0F;

    /**
     * Spent mines stay in the list, flagged hit, so cleanupEffects can still walk every one.
     */
    private final List<OrbMine> mines = new ArrayList<>();
    private Vec3 orbitCenter = Vec3.ZERO;
    private Vec3 spiritOrigin = Vec3.ZERO;
    private Vec3 spiritTarget = Vec3.ZERO;
    private double orbitBaseAngle;
    private int teleportIndex;
    private int chargeFx = -1;
    private int dropFx = -1;

    public BlackSunCollapseHandler(PaimonEntity boss) {
        super(boss, MoveId.BLACK_SUN_COLLAPSE);
    }

    @Override
    protected void begin() {
        WopAudio.moveStart(boss, "BlackSunCollapseHandler");
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        boss.animate(18);
        LivingEntity target = boss.getTarget();
        // The center is taken once, from the target's ground position or the boss's own when there
        // is no target, so all four relocations circle where the target stood at the start.
        Vec3 center = target == null ? ground(boss.position()) : ground(target.position());
        orbitCenter = center;
        Vec3 fromCenter = PaimonHitboxes.flat(boss.position().subtract(center));
        // When the boss stands on the center, atan2 of a zero vector gives no useful direction, so
        // the angle comes from the seed in whole degrees; floorMod keeps negative seeds in 0..359.
        if (fromCenter.lengthSqr() < 0.00000001D) {
            orbitBaseAngle = Math.floorMod(seed, 360) * Math.PI / 180.0D;
        } else {
            orbitBaseAngle = Math.atan2(fromCenter.z, fromCenter.x);
        }
    }

    @Override
    protected void update() {
        boss.getNavigation().stop();
        // The count check comes first so TELEPORT_TICKS is never indexed past its last entry once
        // all four relocations are done.
        if (teleportIndex < TELEPORT_COUNT && tick == TELEPORT_TICKS[teleportIndex]) {
            teleportAroundTarget(teleportIndex);
            ++teleportIndex;
        }
        updateMines();

        if (tick == SKY_TELEPORT) {
            LivingEntity target = boss.getTarget();
            Vec3 targetGround = target == null ? orbitCenter : ground(target.position());
            if (target != null) {
                // The drop point leads the target by five ticks of its current velocity and is
                // fixed here; the charge, drop, burst and landing all use it even if the target
                // moves.
                spiritTarget = ground(target.position().add(target.getDeltaMovement().scale(5.0D)));
            } else {
                spiritTarget = targetGround;
            }
            Vec3 sky = targetGround.add(0.0D, SKY_HEIGHT, 0.0D);
            boss.mobility().teleportAir(sky);
            boss.setDeltaMovement(Vec3.ZERO);
            boss.setNoGravity(true);
            boss.animate(24);
            // The effects start 7 blocks above the hover point, 27 above the target's ground.
            spiritOrigin = sky.add(0.0D, HAND_OFFSET, 0.0D);
            Vec3 facing = PaimonHitboxes.flat(spiritTarget.subtract(sky));
            if (facing.lengthSqr() > 0.00000001D) boss.face(facing.normalize());
        }
        if (tick == CHARGE_START) {
            castSound(0.72F);
            chargeFx = boss.effects().add(MoveId.BLACK_SUN_COLLAPSE, 4,
                    spiritOrigin, spiritTarget.add(0.0D, 0.2D, 0.0D), 7.5F, 80, 9100);
        }
        // Gravity and motion are reset on every tick of the hover so the boss stays at the sky
        // point; only its facing follows the live target.
        if (tick > SKY_TELEPORT && tick < RETURN_TICK) {
            boss.setNoGravity(true);
            boss.setDeltaMovement(Vec3.ZERO);
            LivingEntity target = boss.getTarget();
            if (target != null) {
                Vec3 facing = PaimonHitboxes.flat(target.position().subtract(boss.position()));
                if (facing.lengthSqr() > 0.00000001D) boss.face(facing.normalize());
            }
        }
        if (tick == DROP_START) {
            // The charge effect, added at 154 with a life of 80, would run to 234, so it is
            // removed when the drop effect starts.
            if (chargeFx >= 0) {
                boss.effects().remove(chargeFx);
                chargeFx = -1;
            }
            castSound(0.98F);
            dropFx = boss.effects().add(MoveId.BLACK_SUN_COLLAPSE, 3,
                    spiritOrigin, spiritTarget.add(0.0D, 0.28D, 0.0D), 7.5F, 60, 9200);
        }
        if (tick == SPIRIT_IMPACT) {
            if (dropFx >= 0) {
                boss.effects().remove(dropFx);
                dropFx = -1;
            }
            clearHit();
            burst(spiritTarget.add(0.0D, 0.75D, 0.0D), SPIRIT_RADIUS, SPIRIT_DAMAGE);
            pushOut(spiritTarget, SPIRIT_RADIUS + 2.5D, 1.25D, 0.55D);
            impact(spiritTarget, 5.6F, true);
            boss.effects().add(MoveId.BLACK_SUN_COLLAPSE, 2,
                    spiritTarget.add(0.0D, 0.15D, 0.0D), spiritTarget.add(0.0D, 18.0D, 0.0D), 15.5F, 90, 9300);
        }
        if (tick == RETURN_TICK) {
            // Lands 6 blocks along +x from the burst center, snapped to ground.
            Vec3 landing = ground(spiritTarget.add(6.0D, 0.0D, 0.0D));
            boss.mobility().teleportReposition(landing, (int)(seed ^ 0x6a11L));
            boss.setNoGravity(false);
            boss.setDeltaMovement(Vec3.ZERO);
            boss.animate(25);
        }
    }

    private void teleportAroundTarget(int index) {
        LivingEntity target = boss.getTarget();
        // With no target nothing happens here, but update still advances teleportIndex, so that
        // relocation and its orb are lost.
        if (target == null) return;
        double angle = orbitBaseAngle + index * TELEPORT_STEP;
        Vec3 wanted = orbitCenter.add(Math.cos(angle) * TELEPORT_RADIUS, 0.0D,
                Math.sin(angle) * TELEPORT_RADIUS);
        // The position actually placed can differ from the one asked for; facing and the orb
        // origin both use the placed one.
        Vec3 placed = boss.mobility().teleportReposition(wanted, (int)(seed + index * 719L));
        Vec3 facing = PaimonHitboxes.flat(target.position().subtract(placed));
        if (facing.lengthSqr() > 0.00000001D) boss.face(facing.normalize());
        spawnSeraphicMine(ground(placed), index);
        // Pitch rises with each relocation: 0.48, 0.515, 0.55, 0.585.
        castSound(0.48F + index * 0.035F);
    }

    private void spawnSeraphicMine(Vec3 originGround, int serial) {
        Vec3 from = originGround.add(0.0D, 1.28D, 0.0D);
        Vec3 target = currentOrbTarget();
        int effectId = boss.effects().add(MoveId.SERAPHIC_COMET, 1, from,
                target.add(0.0D, 0.12D, 0.0D), 0.92F, ORB_VFX_LIFE, 2000 + serial);
        mines.add(new OrbMine(serial, from, target, tick, tick + ORB_IMPACT_DELAY, effectId));
    }

    private void updateMines() {
        for (OrbMine mine : mines) {
            int age = tick - mine.spawnTick;
            // update runs in the spawn tick, so age starts at 0; re-aiming happens on even ages 0
            // through 10, six times, and the mine locks at age 10, freezing target for the burst.
            if (!mine.locked && age <= ORB_TRACK_TICKS) {
                if ((age & 1) == 0) {
                    mine.target = currentOrbTarget();
                    if (mine.effectId >= 0) boss.effects().move(mine.effectId, mine.origin,
                            mine.target.add(0.0D, 0.12D, 0.0D));
                }
                if (age >= ORB_TRACK_TICKS) mine.locked = true;
            }
            // The hit flag makes each mine burst exactly once, on the first tick at or after its
            // impact tick.
            if (!mine.hit && tick >= mine.impactTick) {
                mine.hit = true;
                if (mine.effectId >= 0) {
                    boss.effects().remove(mine.effectId);
                    mine.effectId = -1;
                }
                clearHit();
                burst(mine.target.add(0.0D, 0.58D, 0.0D), ORB_IMPACT_RADIUS, ORB_IMPACT_DAMAGE);
                impact(mine.target, 1.15F, false);
                boss.effects().add(MoveId.SERAPHIC_COMET, 2,
                        mine.target.add(0.0D, 0.08D, 0.0D), mine.target.add(0.0D, 4.4D, 0.0D),
                        1.85F, 18, 6000 + mine.serial);
            }
        }
    }

    private Vec3 currentOrbTarget() {
        LivingEntity target = boss.getTarget();
        if (target == null) return orbitCenter;
        // Uses the same five-tick lead as the drop point; without a target it falls back to
        // orbitCenter.
        return ground(target.position().add(target.getDeltaMovement().scale(5.0D)));
    }

    @Override
    public void finish() {
        // If the move ends before RETURN_TICK, the hover leaves gravity off, so both finish and
        // cancel turn it back on after removing open effects.
        cleanupEffects();
        boss.setNoGravity(false);
        boss.setDeltaMovement(Vec3.ZERO);
        super.finish();
    }

    @Override
    public void cancel() {
        cleanupEffects();
        boss.setNoGravity(false);
        boss.setDeltaMovement(Vec3.ZERO);
        super.cancel();
    }

    private void cleanupEffects() {
        if (chargeFx >= 0) {
            boss.effects().remove(chargeFx);
            chargeFx = -1;
        }
        if (dropFx >= 0) {
            boss.effects().remove(dropFx);
            dropFx = -1;
        }
        for (OrbMine mine : mines) {
            if (mine.effectId >= 0) {
                boss.effects().remove(mine.effectId);
                mine.effectId = -1;
            }
        }
    }

    @Override
    public boolean recovering() {
        // Reports recovery from tick 304, eight ticks after the landing.
        return tick >= RETURN_TICK + 8;
    }

    /**
     * Per-orb state: origin and timing are fixed at spawn, while target, effectId and both flags
     * change as the mine tracks and bursts.
     */
    private static final class OrbMine {
        private final int serial;
        private final Vec3 origin;
        private final int spawnTick;
        private final int impactTick;
        private Vec3 target;
        private int effectId;
        private boolean locked;
        private boolean hit;

        private OrbMine(int serial, Vec3 origin, Vec3 target, int spawnTick, int impactTick, int effectId) {
            this.serial = serial;
            this.origin = origin;
            this.target = target;
            this.spawnTick = spawnTick;
            this.impactTick = impactTick;
            this.effectId = effectId;
        }
    }
}
