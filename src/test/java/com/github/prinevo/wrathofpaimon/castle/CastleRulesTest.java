/*
 * Checks the arithmetic behind the castle features directly, with no game session. It covers the
 * spawn ward's column index, the size and offset limits for structure blocks, and how the castle
 * layout's tiles cover its footprint and are placed around a chunk.
 */
package com.github.prinevo.wrathofpaimon.castle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.wrathofpaimon.finish.StructureLimits;
import com.github.prinevo.wrathofpaimon.finish.castle.CastleLayout;
import com.github.prinevo.wrathofpaimon.finish.castle.CastlePiece;
import com.github.prinevo.wrathofpaimon.paimon.ward.CastleSpawnWardIndex;
import com.github.prinevo.wrathofpaimon.paimon.ward.CastleSpawnWardIndex.Anchor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;

import org.junit.jupiter.api.Test;

/** The arithmetic the castle jobs rest on: ward columns, structure limits, the castle's tiles and masks. */
class CastleRulesTest {
    @Test
    void wardIndexCoversA200BlockColumnPerAnchorUntilRemoved() {
        // add and remove report whether the index changed, so adding an equal anchor a second time
        // returns false.
        CastleSpawnWardIndex index = new CastleSpawnWardIndex();
        Anchor a = new Anchor(0, 64, 0);
        Anchor b = new Anchor(-150, 10, -150);
        assertTrue(index.add(a) && index.add(b));
        assertFalse(index.add(new Anchor(0, 64, 0)), "the same anchor twice");
        // blocks takes only x and z. Anchor a covers -100 through 99 on both axes, 200 blocks, at
        // any height.
        assertTrue(index.blocks(-100, -100) && index.blocks(99, 99));
        assertFalse(index.blocks(100, 0) || index.blocks(0, 100) || index.blocks(-101, 0));
        // Anchor b at -150 covers -250 through -51, so -250 is its lowest block, and -120 lies in
        // b's column alone.
        assertTrue(index.blocks(-250, -250) && index.blocks(-120, -120), "negative chunks and overlapping columns");
        assertTrue(index.remove(a));
        assertFalse(index.remove(a));
        // Removing a leaves only b's column, which does not reach 0, 0.
        assertFalse(index.blocks(0, 0));
        assertTrue(index.blocks(-120, -120), "the other anchor still covers its column");
        assertEquals(java.util.List.of(b), index.anchors());
    }

    @Test
    void structureLimitsExpandPast48AndCapAxesAndVolume() {
        // A box counts as expanded only when some size or offset axis goes past 48 in magnitude.
        // Exactly 48 or -48 does not, and an invalid size is never expanded.
        assertFalse(StructureLimits.expanded(new Vec3i(48, 48, 48), new BlockPos(-48, 48, 0)));
        assertTrue(StructureLimits.expanded(new Vec3i(49, 1, 1), new BlockPos(0, 0, 0)));
        assertTrue(StructureLimits.expanded(new Vec3i(1, 1, 1), new BlockPos(0, -49, 0)));
        assertFalse(StructureLimits.expanded(new Vec3i(513, 1, 1), new BlockPos(0, 0, 0)), "invalid is not expanded");
        // Offsets are allowed from -512 to 512 inclusive on each axis.
        assertTrue(StructureLimits.validOffset(new BlockPos(-512, 512, 0)));
        assertFalse(StructureLimits.validOffset(new BlockPos(0, 0, 513)));
        assertTrue(StructureLimits.validSize(new Vec3i(512, 512, 64)));
        // Volume is capped too: 512 x 512 x 64 = 16,777,216 is allowed, while 512 x 512 x 65 =
        // 17,039,360 is not.
        assertFalse(StructureLimits.validSize(new Vec3i(512, 512, 65)), "over 16,777,216 blocks");
        assertFalse(StructureLimits.validSize(new Vec3i(-1, 1, 1)));
        // The offset from a block at (100, 64, 300) to the castle's minimum corner must stay
        // within the limits.
        assertTrue(StructureLimits.validOffset(StructureLimits.CASTLE_MIN.subtract(new BlockPos(100, 64, 300))));
    }

    @Test
    void castleTilesCoverTheLayoutOnceAndTheirMasksHoldOneBitPerBlock() {
        // Counts how many tiles claim each x, z column of the layout. Every count must be 1, so
        // tiles neither overlap nor leave gaps.
        int[][] cover = new int[CastleLayout.WIDTH][CastleLayout.DEPTH];
        for (CastleLayout.Tile tile : CastleLayout.TILES) {
            assertEquals(214_500, tile.maskBytes());
            assertEquals("wrathofpaimon:castle_air/paimons_castle/" + tile.name() + ".bin", tile.mask().toString());
            assertEquals("wrathofpaimon:paimons_castle/" + tile.name(), tile.template().toString());
            for (int x = tile.x(); x < tile.x() + tile.sx(); x++) {
                for (int z = tile.z(); z < tile.z() + tile.sz(); z++) {
                    cover[x][z]++;
                }
            }
        }
        for (int[] row : cover) {
            assertTrue(java.util.Arrays.stream(row).allMatch(n -> n == 1));
        }
        // One bit per block, rounded up to whole bytes: 1 block needs 1 byte, and 3 x 1 x 3 = 9
        // blocks need 2.
        assertEquals(1, new CastleLayout.Tile("t", 0, 0, 0, 1, 1, 1, 0).maskBytes());
        assertEquals(2, new CastleLayout.Tile("t", 0, 0, 0, 3, 1, 3, 0).maskBytes(), "9 bits round up to 2 bytes");
        // The rotated footprint is centred on the chunk's middle block.
        assertEquals(new BlockPos(8 - 130, 30, 8 - 110), CastlePiece.centeredOrigin(0, 30, 0, Rotation.NONE));
        // Chunk block 0 has its middle at 8 and chunk block 16 has it at 24, and y 30 passes
        // through unchanged. A 90-degree turn swaps the two offsets between x and z and adds 219
        // to x.
        assertEquals(new BlockPos(8 - 110 + 219, 30, 8 - 130), CastlePiece.centeredOrigin(0, 30, 0, Rotation.CLOCKWISE_90));
        assertEquals(new BlockPos(16 + 8 + 129, 30, 8 + 109), CastlePiece.centeredOrigin(16, 30, 0, Rotation.CLOCKWISE_180));
    }
}
