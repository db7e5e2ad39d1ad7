/*
 * Performs a fixed-timeline melee move in which the boss teleports beside the predicted target and
 * swings a wide frontal arc. begin() locks predictive aim and records a facing direction. Each
 * tick, update() holds the boss still and checks the move's tick counter against constants. At
 * tick 12 it teleports, at tick 13 it shows the windup, at tick 24 it plays a sound, at tick 34 it
 * hits and knocks back, and at tick 36 it plays a trailing effect. cleaveFacing is shared between
 * these steps, so the hit and effects use the direction computed right after the teleport.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RoyalCleaveChainHandler extends PaimonMove {
    private static final int TELEPORT_TICK = 12;
    private static final int WINDUP_TICK = 13;
    private static final int HIT_TICK = 34;
    private static final double RANGE = 6.8;
    private static final double HALF_ANGLE = Math.toRadians(72.0);
    private static final float DAMAGE = 12.5f;
    private static final double KNOCKBACK = 7.35;
    private static final double LIFT = 0.72;
    private Vec3 cleaveFacing = new Vec3(0.0, 0.0, 1.0);

    public RoyalCleaveChainHandler(PaimonEntity boss) {
        super(boss, MoveId.ROYAL_CLEAVE_CHAIN);
    }

    @Override
    protected void begin() {
        WopAudio.moveStart(boss, "RoyalCleaveChainHandler");
        boss.getNavigation().stop();
        boss.animate(9);
        lockPredictiveAim(0.55);
        cleaveFacing = normalized(direction);
        fx(0, boss.position().add(0.0, 1.1, 0.0), boss.position().add(cleaveFacing.scale(5.2)).add(0.0, 1.1, 0.0), 2.2f, 14, 70);
    }

    @Override
    protected void update() {
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        if (tick == TELEPORT_TICK) {
            Vec3 target = ground(predictedTarget(0.38));
            Vec3 fromTarget = PaimonHitboxes.flat(boss.position().subtract(target));
            // If the boss stands on the target, the reverse of the locked direction stands in for
            // the vector from the target.
            if (fromTarget.lengthSqr() < 1.0e-8) fromTarget = direction.scale(-1.0);
            fromTarget = normalized(fromTarget);
            // The seed's low bit picks the side, and the swing is 0.30 to 0.48 in the unit
            // PaimonHitboxes.rotate uses.
            double turn = ((seed & 1L) == 0L ? 1.0 : -1.0) * (0.30 + boss.getRandom().nextDouble() * 0.18);
            Vec3 arrivalVector = PaimonHitboxes.rotate(fromTarget.scale(-1.0), turn);
            // The direction from boss to target, rotated by turn, puts the arrival point 3.25
            // blocks past the target on the far side from where the boss stood.
            Vec3 wanted = target.add(arrivalVector.scale(3.25));
            boss.mobility().teleportReposition(wanted, (int) (seed ^ 0x51A7L));
            // Recomputed from the boss's actual position after teleportReposition, so the swing
            // faces the target from wherever the boss landed.
            cleaveFacing = normalized(PaimonHitboxes.flat(target.subtract(boss.position())));
            boss.face(cleaveFacing);
            castSound(0.58f);
        }
        if (tick == WINDUP_TICK) {
            boss.animate(11);
            fx(0, boss.position().add(0.0, 1.12, 0.0),
                    boss.position().add(cleaveFacing.scale(RANGE)).add(0.0, 1.12, 0.0), 6.8f, 23, 101);
        }
        if (tick == HIT_TICK - 10) castSound(0.72f);
        if (tick == HIT_TICK) {
            // Empties the hit set first, so knockVictims pushes only players struck by this arc.
            clearHit();
            swipeSound();
            PaimonHitboxes.arc(boss, boss.position(), cleaveFacing, RANGE, HALF_ANGLE, DAMAGE, hit);
            knockVictims();
            fx(1, boss.position().add(0.0, 1.16, 0.0),
                    boss.position().add(cleaveFacing.scale(RANGE)).add(0.0, 1.16, 0.0), 6.8f, 15, 201);
        }
        if (tick == HIT_TICK + 2) {
            fx(2, boss.position().add(cleaveFacing.scale(2.6)).add(0.0, 0.72, 0.0),
                    boss.position().add(cleaveFacing.scale(10.5)).add(0.0, 0.72, 0.0), 7.5f, 18, 301);
        }
    }

    private void knockVictims() {
        // Inflated one block beyond RANGE to cover every player the arc could have reached.
        AABB box = boss.getBoundingBox().inflate(RANGE + 1.0, 3.0, RANGE + 1.0);
        for (Player player : boss.level().getEntitiesOfClass(Player.class, box, PaimonHitboxes::enemy)) {
            if (!hit.contains(player.getUUID())) continue;
            Vec3 away = PaimonHitboxes.flat(player.position().subtract(boss.position()));
            if (away.lengthSqr() < 1.0e-8) away = cleaveFacing;
            away = away.normalize();
            Vec3 old = player.getDeltaMovement();
            // Replaces horizontal velocity with 7.35 along the push direction, and sets vertical
            // velocity to the larger of 0.72 and the old value plus 0.28.
            player.setDeltaMovement(away.x * KNOCKBACK, Math.max(LIFT, old.y + 0.28), away.z * KNOCKBACK);
            // Marks the velocity change so it is sent to the player.
            player.hasImpulse = true;
        }
    }

    /**
     * Returns +z for near-zero vectors so callers always get a unit direction.
     */
    private static Vec3 normalized(Vec3 value) {
        return value.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : value.normalize();
    }

    /**
     * Recovery begins 20 ticks after the hit, at tick 54.
     */
    @Override
    public boolean recovering() { return tick >= HIT_TICK + 20; }
}
