/*
 * Finds a landing spot along the player's line of sight within 48 blocks. aimed samples the look
 * ray, raycasts to its last loaded point and pushes the hit off the struck face. It then steps
 * back toward the player, looking for a top face below each candidate. safe accepts a feet
 * position only if the player's box fits within build limits and the world border, touches only
 * loaded chunks, avoids fluids and listed hazard blocks, is free of collisions and rests on
 * support.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TeleportLanding {
    public static final double RANGE = 48.0;

    private TeleportLanding() {
    }

    public static Optional<Vec3> aimed(net.minecraft.world.entity.player.Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye;
        Level level = player.level();
        // Extends the ray in half-block steps (up to 96 samples) and stops at the first unloaded
        // chunk, so the clip below never reaches into unloaded terrain.
        for (double d = 0.5; d <= RANGE; d += 0.5) {
            Vec3 next = eye.add(look.scale(d));
            if (!level.hasChunkAt(BlockPos.containing(next))) break;
            end = next;
        }
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        Vec3 point = hit.getLocation();
        if (hit.getType() == HitResult.Type.BLOCK) {
            // Moves the point out along the struck face's normal by half the player's width plus
            // 0.06. For a width of 0.6 that is 0.36 blocks, keeping the body clear of the hit
            // block.
            point = point.add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(player.getBbWidth() / 2.0f + 0.06));
        }

        // Step back from the aimed point toward the player until a candidate
        // stands on top of a block and is safe to land on.
        for (double back = 0.0; back <= 2.0; back += 0.4) {
            Vec3 candidate = point.subtract(look.scale(back));
            // Casts from just above the candidate to 5 blocks below and accepts only a hit on an
            // upward-facing surface, which is a floor to stand on.
            BlockHitResult ground = level.clip(new ClipContext(candidate.add(0, 0.05, 0), candidate.add(0, -5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
            if (ground.getType() == HitResult.Type.BLOCK && ground.getDirection() == Direction.UP) {
                Vec3 feet = ground.getLocation().add(0, 0.02, 0);
                // Feet are lifted 0.02 above the floor. The spot must lie within 48 blocks (2304
                // squared) and more than 1 block from the player, so a point at the player's own
                // feet is rejected.
                if (safe(player, level, feet) && player.position().distanceToSqr(feet) <= 48 * 48
                        && player.position().distanceToSqr(feet) > 1.0) return Optional.of(feet);
            }
        }
        return Optional.empty();
    }

    public static boolean safe(net.minecraft.world.entity.player.Player player, Vec3 feet) {
        return safe(player, player.level(), feet);
    }

    public static boolean safe(net.minecraft.world.entity.player.Player player, Level level, Vec3 feet) {
        AABB body = new AABB(feet.x - player.getBbWidth() / 2.0F, feet.y, feet.z - player.getBbWidth() / 2.0F,
                feet.x + player.getBbWidth() / 2.0F, feet.y + player.getBbHeight(), feet.z + player.getBbWidth() / 2.0F);
        // Rejects boxes whose bottom is below the minimum build height or whose top reaches the
        // maximum, and boxes crossing the world border.
        if (body.minY < level.getMinBuildHeight() || body.maxY >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(body)) return false;
        // The scan starts 0.1 below the feet, so it covers the supporting block as well as the
        // blocks the body occupies. Standing on magma or a campfire is rejected, and so is any
        // unloaded position.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY - 0.1, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
            if (!level.hasChunkAt(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (!state.getFluidState().isEmpty() || state.is(net.minecraft.world.level.block.Blocks.FIRE)
                    || state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE)
                    || state.is(net.minecraft.world.level.block.Blocks.CACTUS)
                    || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                    || state.is(net.minecraft.world.level.block.Blocks.CAMPFIRE)
                    || state.is(net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE)
                    || state.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)) return false;
        }
        // The body must fit without collision, but shifted 0.08 down it must collide, which proves
        // something holds it up.
        return level.noCollision(player, body) && !level.noCollision(player, body.move(0, -0.08, 0));
    }
}
