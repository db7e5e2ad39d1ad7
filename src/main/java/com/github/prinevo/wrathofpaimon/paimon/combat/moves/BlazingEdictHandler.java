/*
 * Runs a boss attack in which a blade effect forms above the boss, slams onto a predicted ground
 * point, bursts there and leaves a line hazard through the impact along the blade's horizontal
 * direction. Per-move state (impact point, facing, effect id) is set in begin and read by update
 * at fixed ticks. The lasting hazards live in a static map keyed by the boss UUID so they outlive
 * the move object; tickPersistent must be called every tick for them to age, break blocks, deal
 * damage and expire, and clearPersistent drops them with their effects. At most two hazards are
 * kept per boss, and the second phase uses larger sizes and damage.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonBlockBreaking;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Sky-blade slam with an explosive impact that leaves a damaging wall along the blade's path. */
public final class BlazingEdictHandler extends PaimonMove {
    private static final int FORM_START = 5;
    private static final int SLAM_START = 27;
    private static final int IMPACT_TICK = 49;
    private static final int WALL_GROW_TICKS = 12;
    private static final int MOVE_DURATION = 100;
    private static final int WALL_POST_MOVE_TICKS = 100;
    /**
     * 100 - 49 + 100 = 151 ticks, so a wall made at impact lasts 100 ticks past the move's end.
     */
    private static final int WALL_LIFE = MOVE_DURATION - IMPACT_TICK + WALL_POST_MOVE_TICKS;
    private static final double WALL_HALF_LENGTH_PHASE_ONE = 12.5D;
    private static final double WALL_HALF_LENGTH_PHASE_TWO = 15.5D;
    private static final double WALL_WIDTH_PHASE_ONE = 1.35D;
    private static final double WALL_WIDTH_PHASE_TWO = 1.65D;
    private static final double WALL_HEIGHT_PHASE_ONE = 5.8D;
    private static final double WALL_HEIGHT_PHASE_TWO = 7.2D;
    private static final float IMPACT_DAMAGE_PHASE_ONE = 13.0F;
    private static final float IMPACT_DAMAGE_PHASE_TWO = 16.5F;
    private static final float WALL_DAMAGE_PHASE_ONE = 5.2F;
    private static final float WALL_DAMAGE_PHASE_TWO = 6.7F;
    /**
     * Shared by every instance and keyed by boss UUID; the map is concurrent, but each list is a
     * plain ArrayList.
     */
    private static final Map<UUID, List<Wall>> ACTIVE_WALLS = new ConcurrentHashMap<>();

    private Vec3 impact = Vec3.ZERO;
    private Vec3 facing = new Vec3(0.0D, 0.0D, 1.0D);
    private Vec3 swordOrigin = Vec3.ZERO;
    private Vec3 bladeGroundDir = new Vec3(0.0D, 0.0D, 1.0D);
    private int swordFx = -1;

    public BlazingEdictHandler(PaimonEntity boss) {
        super(boss, MoveId.HEAVENFALL_ARSENAL);
    }

    public static void tickPersistent(PaimonEntity boss) {
        List<Wall> walls = ACTIVE_WALLS.get(boss.getUUID());
        // With no walls, this returns before the boss's state is checked.
        if (walls == null || walls.isEmpty()) return;
        // A dead or no-longer-fighting boss loses all its walls at once.
        if (!boss.isAlive() || !boss.state().fighting()) {
            clearPersistent(boss);
            return;
        }
        Iterator<Wall> iterator = walls.iterator();
        while (iterator.hasNext()) {
            Wall wall = iterator.next();
            // Age is raised before the checks, so with a life of 151 a wall deals damage at ages
            // 5, 10, ... 150, thirty passes, and is removed at age 151.
            ++wall.age;
            if (wall.age >= wall.life) {
                if (wall.fx >= 0) boss.effects().remove(wall.fx);
                iterator.remove();
                continue;
            }
            if (wall.age % 5 == 0) damageWall(boss, wall);
        }
        // Emptied lists are removed so the map keeps no entry for a boss without walls.
        if (walls.isEmpty()) ACTIVE_WALLS.remove(boss.getUUID());
    }

    public static void clearPersistent(PaimonEntity boss) {
        List<Wall> walls = ACTIVE_WALLS.remove(boss.getUUID());
        if (walls == null) return;
        for (Wall wall : walls) {
            if (wall.fx >= 0) boss.effects().remove(wall.fx);
        }
        walls.clear();
    }

    @Override
    protected void begin() {
        WopAudio.moveStart(boss, "BlazingEdictHandler");
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        boss.animate(18);
        impact = ground(predictedTarget(0.46D)).add(0.0D, 0.05D, 0.0D);
        Vec3 delta = impact.subtract(boss.position());
        facing = new Vec3(delta.x, 0.0D, delta.z);
        // Falls back to +z when the predicted impact is directly under the boss.
        if (facing.lengthSqr() < 0.00000001D) facing = new Vec3(0.0D, 0.0D, 1.0D);
        else facing = facing.normalize();
        swordOrigin = boss.position().add(0.0D, 2.95D, 0.0D).add(facing.scale(0.62D));
        Vec3 blade = impact.subtract(swordOrigin);
        bladeGroundDir = new Vec3(blade.x, 0.0D, blade.z);
        // The sword origin sits 0.62 ahead along facing, so the blade's flat direction is (d -
        // 0.62) times facing, where d is the flat distance to impact: for d = 5 it equals facing,
        // for d under 0.62 it points backwards, and at exactly 0.62 it falls back to facing.
        if (bladeGroundDir.lengthSqr() < 0.00000001D) bladeGroundDir = facing;
        else bladeGroundDir = bladeGroundDir.normalize();
        boss.face(facing);
    }

    @Override
    protected void update() {
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
        // Motion and facing are reset every tick so the boss holds still and keeps the direction
        // chosen in begin.
        boss.face(facing);
        if (tick == FORM_START) {
            // The blade effect is given a life of 52 ticks from tick 5, to tick 57, but is removed
            // at impact on tick 49.
            swordFx = boss.effects().add(MoveId.HEAVENFALL_ARSENAL, 4,
                    swordOrigin, impact, boss.secondPhase() ? 14.5F : 12.5F, 52,
                    4200 + boss.getId());
            boss.level().playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.55F, boss.secondPhase() ? 0.68F : 0.8F);
        }
        if (tick == FORM_START + 11) {
            boss.level().playSound(null, boss.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.HOSTILE, 1.45F, boss.secondPhase() ? 0.62F : 0.74F);
        }
        if (tick == SLAM_START) {
            boss.animate(22);
            boss.level().playSound(null, boss.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.95F, boss.secondPhase() ? 0.54F : 0.66F);
        }
        // The burst and the wall both come at tick 49; the wall then outlives the move in
        // ACTIVE_WALLS.
        if (tick == IMPACT_TICK) {
            if (swordFx >= 0) {
                boss.effects().remove(swordFx);
                swordFx = -1;
            }
            detonate();
            createWall();
        }
    }

    private void detonate() {
        double radius = boss.secondPhase() ? 4.15D : 3.55D;
        float damage = boss.secondPhase() ? IMPACT_DAMAGE_PHASE_TWO : IMPACT_DAMAGE_PHASE_ONE;
        clearHit();
        burst(impact.add(0.0D, 0.72D, 0.0D), radius, damage);
        // The push reaches 1.5 blocks past the damage radius, e.g. 5.05 in phase one.
        pushOut(impact, radius + 1.5D, boss.secondPhase() ? 0.82D : 0.68D, boss.secondPhase() ? 0.28D : 0.20D);
        boss.effects().add(MoveId.HEAVENFALL_ARSENAL, 2,
                impact.add(0.0D, 0.68D, 0.0D), impact.add(0.0D, boss.secondPhase() ? 6.6D : 5.2D, 0.0D),
                boss.secondPhase() ? 4.15F : 3.55F, boss.secondPhase() ? 30 : 26, 5200 + boss.getId());
        boss.level().playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, boss.secondPhase() ? 2.0F : 1.7F, boss.secondPhase() ? 0.54F : 0.66F);
    }

    private void createWall() {
        boolean phaseTwo = boss.secondPhase();
        double halfLength = phaseTwo ? WALL_HALF_LENGTH_PHASE_TWO : WALL_HALF_LENGTH_PHASE_ONE;
        double height = phaseTwo ? WALL_HEIGHT_PHASE_TWO : WALL_HEIGHT_PHASE_ONE;
        int life = WALL_LIFE;
        // Center and both ends are snapped to ground separately, so each endpoint follows the
        // terrain under it.
        Vec3 center = PaimonHitboxes.ground(boss, impact).add(0.0D, 0.08D, 0.0D);
        Vec3 wallDir = bladeGroundDir;
        // The ends lie halfLength to each side along bladeGroundDir, making the wall 25 blocks
        // long in phase one and 31 in phase two.
        Vec3 a = PaimonHitboxes.ground(boss, center.subtract(wallDir.scale(halfLength)))
                .add(0.0D, 0.08D, 0.0D);
        Vec3 b = PaimonHitboxes.ground(boss, center.add(wallDir.scale(halfLength)))
                .add(0.0D, 0.08D, 0.0D);
        int fx = boss.effects().add(MoveId.HEAVENFALL_ARSENAL, 3, a, b,
                (float)height, life, 6100 + boss.getRandom().nextInt(8000));
        List<Wall> walls = ACTIVE_WALLS.computeIfAbsent(boss.getUUID(), ignored -> new ArrayList<>());
        walls.add(new Wall(a, b, phaseTwo ? WALL_WIDTH_PHASE_TWO : WALL_WIDTH_PHASE_ONE, height,
                phaseTwo ? WALL_DAMAGE_PHASE_TWO : WALL_DAMAGE_PHASE_ONE, life, fx));
        // The oldest walls sit at the front of the list; they are dropped with their effects until
        // only the two newest remain.
        while (walls.size() > 2) {
            Wall old = walls.remove(0);
            if (old.fx >= 0) boss.effects().remove(old.fx);
        }
    }

    private static void damageWall(PaimonEntity boss, Wall wall) {
        // The active segment grows from the middle outward over 12 ticks. At the first pass, age
        // 5, t = 5/12 gives about 0.35 of the full length; at age 10, t = 0.833 gives about 0.96;
        // from age 12 on it is full.
        double grow = smoother(Math.min(1.0D, wall.age / (double)WALL_GROW_TICKS));
        Vec3 center = wall.a.add(wall.b).scale(0.5D);
        Vec3 activeA = center.lerp(wall.a, grow);
        Vec3 activeB = center.lerp(wall.b, grow);
        // A broad search box, padded by width plus 1.4 horizontally and spanning 0.65 below the
        // base to 1 above the top; each entity is then checked exactly against the segment.
        double minX = Math.min(activeA.x, activeB.x) - wall.width - 1.4D;
        double minZ = Math.min(activeA.z, activeB.z) - wall.width - 1.4D;
        double maxX = Math.max(activeA.x, activeB.x) + wall.width + 1.4D;
        double maxZ = Math.max(activeA.z, activeB.z) + wall.width + 1.4D;
        double baseY = Math.min(activeA.y, activeB.y);
        AABB box = new AABB(minX, baseY - 0.65D, minZ, maxX, baseY + wall.height + 1.0D, maxZ);
        PaimonBlockBreaking.wall(boss, activeA, activeB, wall.width,
                baseY - 0.35D, baseY + wall.height);
        for (LivingEntity entity : boss.level().getEntitiesOfClass(LivingEntity.class, box, PaimonHitboxes::enemy)) {
            AABB bounds = entity.getBoundingBox();
            // Skips entities whose box lies wholly below base - 0.35 or above base + height, the
            // same span handed to block breaking.
            if (bounds.maxY < baseY - 0.35D || bounds.minY > baseY + wall.height) continue;
            Vec3 flatPoint = new Vec3(entity.getX(), 0.0D, entity.getZ());
            Vec3 flatA = new Vec3(activeA.x, 0.0D, activeA.z);
            Vec3 flatB = new Vec3(activeB.x, 0.0D, activeB.z);
            // Adds 0.48 of the entity's width, at least 0.26, e.g. an entity 0.6 wide adds 0.288.
            double effectiveWidth = wall.width + Math.max(0.26D, entity.getBbWidth() * 0.48D);
            Vec3 closest = closestPoint(flatPoint, flatA, flatB);
            if (flatPoint.distanceToSqr(closest) > effectiveWidth * effectiveWidth) continue;
            // Only entities that actually took damage are pushed.
            if (!entity.hurt(boss.damageSources().mobAttack(boss), wall.damage)) continue;
            Vec3 push = flatPoint.subtract(closest);
            // An entity right on the segment has no offset to push along, so it is pushed sideways
            // to the wall; if the wall itself has zero length it is pushed along +x.
            if (push.lengthSqr() < 0.00000001D) {
                Vec3 wallDir = flatB.subtract(flatA);
                push = new Vec3(-wallDir.z, 0.0D, wallDir.x);
            }
            if (push.lengthSqr() < 0.00000001D) push = new Vec3(1.0D, 0.0D, 0.0D);
            push = push.normalize().scale(0.28D);
            entity.push(push.x, 0.10D, push.z);
        }
    }

    private static Vec3 closestPoint(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lenSq = ab.lengthSqr();
        if (lenSq < 0.00000001D) return a;
        // Projects point onto ab and clamps t to [0, 1]: for a = (0,0,0), b = (10,0,0) and point
        // (12,0,3), t = 1.2 is clamped to 1, giving (10,0,0).
        double t = point.subtract(a).dot(ab) / lenSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return a.add(ab.scale(t));
    }

    private static double smoother(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        // Smootherstep 6t^5 - 15t^4 + 10t^3, with zero slope at both ends; 0.5 maps to 0.5.
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    @Override
    public boolean recovering() {
        // Reports recovery from tick 76, 27 ticks after impact.
        return tick >= IMPACT_TICK + 27;
    }

    @Override
    public void finish() {
        // Only the blade effect belongs to this move; walls stay in ACTIVE_WALLS and are left to
        // tickPersistent.
        if (swordFx >= 0) {
            boss.effects().remove(swordFx);
            swordFx = -1;
        }
        boss.setDeltaMovement(Vec3.ZERO);
        super.finish();
    }

    /**
     * One wall: fixed endpoints, size, damage, life and effect id, with age counted up by
     * tickPersistent.
     */
    private static final class Wall {
        private final Vec3 a;
        private final Vec3 b;
        private final double width;
        private final double height;
        private final float damage;
        private final int life;
        private final int fx;
        private int age;

        private Wall(Vec3 a, Vec3 b, double width, double height, float damage, int life, int fx) {
            this.a = a;
            this.b = b;
            this.width = width;
            this.height = height;
            this.damage = damage;
            this.life = life;
            this.fx = fx;
        }
    }
}
