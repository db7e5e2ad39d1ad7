/*
 * Gives boss attacks their target geometry and damage. capsule, burst and arc first pass their
 * shape to PaimonBlockBreaking, then call strike with a broad search box and an exact predicate
 * that ends with a line-of-sight check. strike damages each qualifying player at most once per
 * shared hit set. ground and safeGround pick standing spots for the boss.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PaimonHitboxes
{
    private PaimonHitboxes() {}

    /**
     * Only living players outside creative and spectator mode count as targets.
     */
    public static boolean enemy(LivingEntity entity)
    {
        return entity instanceof Player p && p.isAlive() && !p.isCreative()
                && !p.isSpectator();
    }

    /**
     * The vertical part is dropped and the rest normalised. A nearly vertical vector (squared
     * horizontal length under 1e-8) falls back to +z, so the result is always a unit vector.
     */
    public static Vec3 flat(Vec3 vector)
    {
        Vec3 flat = new Vec3(vector.x, 0, vector.z);
        return flat.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /**
     * Rotates about the y axis and keeps y. For example, (1,0,0) rotated by pi/2 gives about
     * (0,0,1).
     */
    public static Vec3 rotate(Vec3 v, double radians)
    {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /**
     * True only when a block-collider ray hits nothing; fluids are ignored.
     */
    public static boolean visible(PaimonEntity boss, Vec3 from, Vec3 to)
    {
        return boss.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss)).getType()
                == HitResult.Type.MISS;
    }

    /**
     * A player whose UUID is already in hit is skipped. The UUID is recorded before hurt is
     * called, so a blocked or failed hit still uses up that player's turn for this set.
     */
    public static void strike(PaimonEntity boss, AABB bounds, Predicate<Player> shape,
                              float damage, Set<UUID> hit, boolean flame)
    {
        if (boss.level().isClientSide || !boss.state().fighting()) return;
        for (Player p : boss.level().getEntitiesOfClass(Player.class, bounds,
                PaimonHitboxes::enemy))
        {
            // Fighting is checked again for each player, so the loop stops if the state changes
            // while damage is handled.
            if (!boss.state().fighting()) break;
            if (hit.contains(p.getUUID()) || !shape.test(p)) continue;
            hit.add(p.getUUID());
            if (p.hurt(boss.damageSources().mobAttack(boss), damage))
            {
                // Fire and knockback apply only when hurt succeeds. knockback pushes opposite the
                // x,z it is given, so passing the negated away vector pushes the player away from
                // the boss.
                if (flame) p.igniteForSeconds(2);
                Vec3 away = flat(p.position().subtract(boss.position()));
                p.knockback(0.22, -away.x, -away.z);
            }
        }
    }

    public static void capsule(PaimonEntity boss, Vec3 from, Vec3 to, double radius,
                               float damage, Set<UUID> hit, boolean flame)
    {
        PaimonBlockBreaking.capsule(boss, from, to, radius);
        // The search box is padded by radius plus one block. The exact test is the segment's
        // distance to the player's box, then sight from the segment start.
        AABB broad = new AABB(from, to).inflate(radius + 1.0);
        strike(boss, broad, p ->
        {
            AABB b = p.getBoundingBox();
            return CombatMath.segmentBox(from.x, from.y, from.z, to.x, to.y, to.z,
                    b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ, radius)
                    && visible(boss, from, p.getBoundingBox().getCenter());
        }, damage, hit, flame);
    }

    public static void burst(PaimonEntity boss, Vec3 center, double radius, float damage,
                             Set<UUID> hit)
    {
        PaimonBlockBreaking.burst(boss, center, radius);
        strike(boss, new AABB(center, center).inflate(radius + 1.0), p ->
        {
            AABB b = p.getBoundingBox();
            // Clamping the center into the box gives the box's closest point. For example, center
            // x=0 with a box spanning 2 to 3 gives x=2, and the test compares squared distances.
            double x = CombatMath.clamp(center.x, b.minX, b.maxX);
            double y = CombatMath.clamp(center.y, b.minY, b.maxY);
            double z = CombatMath.clamp(center.z, b.minZ, b.maxZ);
            return center.distanceToSqr(x, y, z) <= radius * radius
                    && visible(boss, center, p.getBoundingBox().getCenter());
        }, damage, hit, true);
    }

    public static void arc(PaimonEntity boss, Vec3 center, Vec3 direction, double radius,
                           double halfAngle, float damage, Set<UUID> hit)
    {
        PaimonBlockBreaking.arc(boss, center, direction, radius, halfAngle);
        Vec3 d = flat(direction);
        // The band is vertical: feet below center+2.4 and head above center+0.35. Reach adds half
        // the player's width. The cone keeps players whose flat direction has a dot product of at
        // least cos(halfAngle) with d, so halfAngle pi/2 covers the whole front half-circle.
        strike(boss, new AABB(center, center).inflate(radius, 2.4, radius), p ->
        {
            Vec3 delta = p.position().subtract(center);
            double reach = radius + p.getBbWidth() / 2.0F;
            return delta.horizontalDistanceSqr() <= reach * reach
                    && p.getY() < center.y + 2.4
                    && p.getBoundingBox().maxY > center.y + 0.35
                    && flat(delta).dot(d) >= Math.cos(halfAngle)
                    && visible(boss, center.add(0, 1.4, 0), p.getBoundingBox().getCenter());
        }, damage, hit, true);
    }

    /**
     * Scans down up to 12 blocks from two above wanted and returns the top of the first colliding
     * shape plus 0.035. For example, from y=64.3 with a full block at 64, it returns 65.035. An
     * unloaded chunk or an empty scan returns wanted unchanged.
     */
    public static Vec3 ground(PaimonEntity boss, Vec3 wanted)
    {
        if (FallenRealm.contains(boss.level())) return FallenRealm.ground(wanted);
        BlockPos.MutableBlockPos pos = BlockPos.containing(wanted.x, wanted.y + 2.0, wanted.z)
                .mutable();
        int i = 0;
        while (i < 12)
        {
            if (!boss.level().hasChunkAt(pos)) return wanted;
            BlockState state = boss.level()
                    .getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(
                    boss.level(), pos);
            if (!shape.isEmpty())
            {
                return new Vec3(wanted.x, pos.getY() + shape.max(
                        Direction.Axis.Y) + 0.035, wanted.z);
            }
            i++;
            pos.move(Direction.DOWN);
        }
        return wanted;
    }

    public static Vec3 safeGround(PaimonEntity boss, Vec3 wanted, int seed)
    {
        for (int i = 0; i < 13; i++)
        {
            // Probe 0 is the exact spot. Integer division then makes rings of four: i=1..4 at
            // 0.75, i=5..8 at 1.65 and i=9..12 at 2.55, spaced 90 degrees apart from a start angle
            // set by the seed's low byte.
            double radius = i == 0 ? 0 : 0.75 + ((i - 1) / 4) * 0.9;
            double angle = (seed & 0xff) * 0.0245436926 + (i - 1) * Math.PI / 2.0;
            Vec3 probe = wanted.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            if (!boss.level().hasChunkAt(BlockPos.containing(probe))) continue;
            Vec3 floor = ground(boss, probe);
            AABB moved = boss.getBoundingBox()
                    .move(floor.subtract(boss.position()));
            // The box shrinks by 0.04 horizontally, so touching a neighbouring wall does not count
            // as a collision. The first probe that fits wins, and if none fits the boss stays
            // where it is.
            if (boss.level().noCollision(boss, moved.inflate(-0.04, 0, -0.04))) return floor;
        }
        return boss.position();
    }
}
