/*
 * Holds the numeric bounds for structure block offsets and sizes, the fixed castle area, and the
 * checks that enforce them. validOffset and validSize are pure range tests on the vectors.
 * checkArea adds world checks (build height, world border, loaded chunks) and returns an empty
 * string when the area passes, or a message describing the first failure.
 */
package com.github.prinevo.wrathofpaimon.finish;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class StructureLimits {
    /**
     * Per-axis limit: offsets may range from -512 to 512, and sizes from 0 to 512.
     */
    public static final int AXIS = 512;
    /**
     * The volume cap is smaller than 512 cubed (134,217,728), so a size can pass every per-axis
     * test and still fail; 512 x 512 x 64 sits exactly at the cap.
     */
    public static final long VOLUME = 16_777_216;
    public static final BlockPos CASTLE_MIN = new BlockPos(70, -64, 302);
    public static final Vec3i CASTLE_SIZE = new Vec3i(268, 105, 234);

    private StructureLimits() {}

    // True when valid settings go beyond a 48-block size or offset on any axis
    public static boolean expanded(Vec3i size, Vec3i offset) {
        // Validity is tested first, so out-of-range values return false rather than counting as
        // expanded.
        return validSize(size) && validOffset(offset) &&
                (size.getX() > 48 || size.getY() > 48 || size.getZ() > 48 ||
                offset.getX() < -48 || offset.getX() > 48 ||
                offset.getY() < -48 || offset.getY() > 48 ||
                offset.getZ() < -48 || offset.getZ() > 48);
    }

    public static boolean validOffset(Vec3i pos) {
        return within(pos.getX()) && within(pos.getY()) && within(pos.getZ());
    }

    private static boolean within(int value) {
        return value >= -AXIS && value <= AXIS;
    }

    public static boolean validSize(Vec3i size) {
        int x = size.getX(), y = size.getY(), z = size.getZ();
        // The per-axis bounds are tested before the product, and the product is computed in long,
        // so the volume test cannot overflow.
        return x >= 0 && y >= 0 && z >= 0 && x <= AXIS && y <= AXIS && z <= AXIS && (long) x * y * z <= VOLUME;
    }

    public static String checkArea(ServerLevel level, BlockPos origin, Vec3i size) {
        // validSize accepts zero on an axis, but an area to check must have at least one block on
        // each axis.
        if (!validSize(size) || size.getX() == 0 || size.getY() == 0 || size.getZ() == 0) {
            return "Structure size must be positive, at most 512 per axis, and at most 16,777,216 blocks.";
        }
        // end is inclusive: a size of 16 starting at x = 0 ends at x = 15.
        BlockPos end = origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        // The maximum build height is exclusive, so an end.getY() equal to it is already outside.
        if (origin.getY() < level.getMinBuildHeight() || end.getY() >= level.getMaxBuildHeight()) return "That area extends beyond this dimension's build height.";
        if (!level.getWorldBorder().isWithinBounds(origin) || !level.getWorldBorder().isWithinBounds(end)) return "That area extends beyond the world border.";
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives:
        // x = -1 gives chunk -1, and x = 15 gives chunk 0.
        for (int x = origin.getX() >> 4; x <= end.getX() >> 4; x++) {
            for (int z = origin.getZ() >> 4; z <= end.getZ() >> 4; z++) {
                // Passing false keeps this call from loading the chunk; null means the chunk is
                // not fully loaded, and the first such chunk ends the scan.
                if (level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) == null) {
                    return "Some structure chunks are unloaded. Load the whole area before saving or placing it.";
                }
            }
        }
        // An empty string means the area passed every check, and callers test it with isEmpty.
        return "";
    }
}
