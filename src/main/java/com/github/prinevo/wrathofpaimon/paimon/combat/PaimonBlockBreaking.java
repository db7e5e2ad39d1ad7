/*
 * Breaks blocks in the paimon_breakable tag around the boss entity while it fights. Each entity
 * tick, touch clears any blocks that its slightly grown hitbox overlaps. The public shape methods
 * (sweep, capsule, burst, arc, ring, cylinder, wall, prison) each build a block-aligned search box
 * and a per-block shape test, then hand both to scan. scan checks that the boss is fighting on the
 * server and that mob griefing is allowed. It then walks every loaded block in the box and
 * destroys, without drops, those that pass the tag, the shape test and the NeoForge destroy
 * checks.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class PaimonBlockBreaking {
    /**
     * scan only ever destroys blocks in this tag, so the tag's data-pack contents decide what can
     * break.
     */
    public static final TagKey<Block> BREAKABLE = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "paimon_breakable")
    );

    private PaimonBlockBreaking() {
    }

    /**
     * Runs after every entity's tick on both sides; entities other than Paimon are ignored, and
     * scan rejects the client side and a boss that isn't fighting. The 0.025 growth lets faces
     * flush with the hitbox count: a maxX of exactly 10.0 scans only columns below ceil(10.0)=10,
     * while 10.025 reaches column 10.
     */
    @SubscribeEvent
    public static void touch(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof PaimonEntity boss) {
            box(boss, boss.getBoundingBox().inflate(0.025));
        }
    }

    /**
     * Each block is grown by the body's half-size and tested against the path of the body's
     * center, so one segment test stands in for the whole swept box. The search area is the union
     * of the start and end boxes.
     */
    public static void sweep(PaimonEntity boss, Vec3 movement) {
        if (!active(boss)) return;
        AABB body = boss.getBoundingBox().inflate(0.025);
        // Moves longer than 64 blocks (64 squared is 4096) skip the path and clear only the
        // destination box.
        if (movement.lengthSqr() > 4_096.0) {
            box(boss, body.move(movement));
            return;
        }
        Vec3 from = body.getCenter();
        Vec3 to = from.add(movement);
        double hx = body.getXsize() * 0.5;
        double hy = body.getYsize() * 0.5;
        double hz = body.getZsize() * 0.5;
        scan(boss, body.minmax(body.move(movement)),
                pos -> CombatMath.segmentBox(
                        from.x,
                        from.y,
                        from.z,
                        to.x,
                        to.y,
                        to.z,
                        pos.getX() - hx,
                        pos.getY() - hy,
                        pos.getZ() - hz,
                        pos.getX() + 1.0 + hx,
                        pos.getY() + 1.0 + hy,
                        pos.getZ() + 1.0 + hz,
                        0.0
                ));
    }

    public static void box(PaimonEntity boss, AABB bounds) {
        scan(boss, bounds, pos -> true);
    }

    public static void capsule(PaimonEntity boss, Vec3 from, Vec3 to, double radius) {
        if (!active(boss) || radius <= 0) return;
        // Splits the span into pieces of at most 4 blocks so each search box stays close to the
        // line; a 10-block span gives ceil(2.5)=3 pieces, and a zero-length span still gets 1.
        int sections = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 4.0));
        for (int i = 0; i < sections; i++) {
            Vec3 a = from.lerp(to, i / (double) sections);
            Vec3 b = from.lerp(to, (i + 1.0) / sections);
            AABB bounds = new AABB(a, b).inflate(radius);
            // Each piece scans its own box grown by radius and passes radius as the margin of the
            // segment-to-block test.
            scan(boss, bounds, pos -> CombatMath.segmentBox(
                    a.x,
                    a.y,
                    a.z,
                    b.x,
                    b.y,
                    b.z,
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    pos.getX() + 1.0,
                    pos.getY() + 1.0,
                    pos.getZ() + 1.0,
                    radius
            ));
        }
    }

    public static void burst(PaimonEntity boss, Vec3 center, double radius) {
        // The search box is the cube of side 2·radius around center.
        burst(boss, center, radius, new AABB(center, center).inflate(radius));
    }

    /**
     * Caller-supplied bounds only limit the search; the sphere test below still applies.
     */
    public static void burst(PaimonEntity boss, Vec3 center, double radius, AABB bounds) {
        scan(boss, bounds, pos -> {
            // Clamping finds the block's nearest point to center, so a block counts if any part
            // lies within radius. For example, center (0.5, 64, 0.5), radius 2 and block (2, 64,
            // 0) give nearest point (2, 64, 0.5), distance 1.5, so it breaks.
            double x = Mth.clamp(center.x, pos.getX(), pos.getX() + 1.0);
            double y = Mth.clamp(center.y, pos.getY(), pos.getY() + 1.0);
            double z = Mth.clamp(center.z, pos.getZ(), pos.getZ() + 1.0);
            return center.distanceToSqr(x, y, z) <= radius * radius;
        });
    }

    public static void arc(PaimonEntity boss, Vec3 center, Vec3 direction, double radius, double halfAngle) {
        // The shape test runs in XZ only against the flattened direction; height comes from the
        // bounds alone.
        Vec3 forward = PaimonHitboxes.flat(direction);
        // For center.y = 64, the band 64.35 to 66.4 becomes block layers 64 to 66 in scan.
        AABB bounds = new AABB(
                center.x - radius,
                center.y + 0.35,
                center.z - radius,
                center.x + radius,
                center.y + 2.4,
                center.z + radius
        );
        scan(boss, bounds, pos -> PaimonBreakGeometry.sectorBox(
                center.x,
                center.z,
                forward.x,
                forward.z,
                radius,
                halfAngle,
                pos.getX(),
                pos.getZ(),
                pos.getX() + 1.0,
                pos.getZ() + 1.0
        ));
    }

    public static void ring(PaimonEntity boss, Vec3 center, double radius, double width) {
        ring(boss, center, radius, width, center.y - 1, center.y + 2.5);
    }

    public static void ring(PaimonEntity boss, Vec3 center, double radius, double width, double minY, double maxY) {
        double outer = radius + width;
        // Inner is clamped at 0, so a width above radius fills the middle: radius 5, width 1 gives
        // 4 to 6; radius 1, width 3 gives 0 to 4.
        double inner = Math.max(0.0, radius - width);
        AABB bounds = new AABB(
                center.x - outer,
                minY,
                center.z - outer,
                center.x + outer,
                maxY,
                center.z + outer
        );
        scan(boss, bounds, pos -> PaimonBreakGeometry.ringBox(
                center.x,
                center.z,
                inner,
                outer,
                pos.getX(),
                pos.getZ(),
                pos.getX() + 1.0,
                pos.getZ() + 1.0
        ));
    }

    public static void cylinder(PaimonEntity boss, Vec3 center, double radius, double minY, double maxY) {
        // Radius 0 makes inner 0 and outer equal to radius, giving a full disc.
        ring(boss, center, 0.0, radius, minY, maxY);
    }

    public static void wall(PaimonEntity boss, Vec3 a, Vec3 b, double width, double minY, double maxY) {
        AABB bounds = new AABB(
                Math.min(a.x, b.x) - width,
                minY,
                Math.min(a.z, b.z) - width,
                Math.max(a.x, b.x) + width,
                maxY,
                Math.max(a.z, b.z) + width
        );
        // Every y argument is 0, so only XZ distance to the line a–b counts, with width as the
        // margin; minY and maxY alone set the height.
        scan(boss, bounds, pos -> CombatMath.segmentBox(
                a.x,
                0.0,
                a.z,
                b.x,
                0.0,
                b.z,
                pos.getX(),
                0.0,
                pos.getZ(),
                pos.getX() + 1.0,
                0.0,
                pos.getZ() + 1.0,
                width
        ));
    }

    public static void prison(PaimonEntity boss, Vec3 center, double radius, double base, double segment, int gap) {
        // The band is radius ± 0.62 and the height is center.y to center.y + 4.1.
        double outer = radius + 0.62;
        scan(boss, new AABB(
                center.x - outer,
                center.y,
                center.z - outer,
                center.x + outer,
                center.y + 4.1,
                center.z + outer
        ), pos -> {
            if (!PaimonBreakGeometry.ringBox(
                    center.x,
                    center.z,
                    radius - 0.62,
                    outer,
                    pos.getX(),
                    pos.getZ(),
                    pos.getX() + 1.0,
                    pos.getZ() + 1.0
            )) {
                return false;
            }
            double angle = Math.atan2(pos.getZ() + 0.5 - center.z, pos.getX() + 0.5 - center.x) - base;
            // Adding half a segment centers index 0 on base, and floorMod wraps into 0 to 11. With
            // segment = π/6, an angle of 0.1 gives (0.1 + 2π + π/12)/(π/6) ≈ 12.69, floor 12,
            // index 0.
            int index = Math.floorMod((int) Math.floor((angle + Math.PI * 2 + segment * 0.5) / segment), 12);
            // leave the gap segment and the one opposite it untouched
            return index != gap && index != (gap + 6) % 12;
        });
    }

    private static boolean active(PaimonEntity boss) {
        // Server side, alive and fighting; sweep, capsule and scan all check it.
        return !boss.level().isClientSide && boss.isAlive() && boss.state().fighting();
    }

    private static void scan(PaimonEntity boss, AABB bounds, Predicate<BlockPos> shape) {
        // canEntityGrief applies the mob griefing rule and its NeoForge event before any block is
        // read.
        if (!active(boss) || !(boss.level() instanceof ServerLevel level) || !EventHooks.canEntityGrief(level, boss)) {
            return;
        }
        int minY = Math.max(level.getMinBuildHeight(), Mth.floor(bounds.minY));
        // Subtracting 1 after ceil makes the top bound exclusive: bounds ending at 66.0 stop at
        // layer 65, while 66.4 includes layer 66.
        int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.ceil(bounds.maxY) - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(bounds.minX); x < Mth.ceil(bounds.maxX); x++) {
            for (int z = Mth.floor(bounds.minZ); z < Mth.ceil(bounds.maxZ); z++) {
                pos.set(x, minY, z);
                // Columns in unloaded chunks are skipped rather than read.
                if (!level.hasChunkAt(pos)) continue;
                for (int y = minY; y <= maxY; y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // The cheap tag check runs first, then the shape; the last two let block rules
                    // and NeoForge listeners veto the break.
                    if (state.is(BREAKABLE)
                            && shape.test(pos)
                            && state.canEntityDestroy(level, pos, boss)
                            && EventHooks.onEntityDestroyBlock(boss, pos, state)) {
                        // pos is reused across iterations, so destroyBlock gets an immutable copy;
                        // false means no item drops.
                        level.destroyBlock(pos.immutable(), false, boss);
                    }
                }
            }
        }
    }
}
