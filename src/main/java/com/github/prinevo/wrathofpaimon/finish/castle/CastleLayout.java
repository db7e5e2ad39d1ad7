/*
 * Holds the castle's fixed size and its four template tiles. The tiles form a 2×2 grid of 130×110
 * columns covering the 260×220 footprint. Each tile gives its offset, size, solid block count, and
 * the resource locations of its template and its air mask.
 */
package com.github.prinevo.wrathofpaimon.finish.castle;

import net.minecraft.resources.ResourceLocation;

/** Castle layout (260x120x220), split into four tiles. */
public final class CastleLayout {
    public static final int WIDTH = 260;
    public static final int SAVED_HEIGHT = 120;
    /**
     * Piece bounds and the height check use this, so tile rows from 93 up to the saved 119 lie
     * outside the piece and are never placed.
     */
    public static final int PLACED_HEIGHT = 93;
    public static final int DEPTH = 220;

    /**
     * x, y, z is the tile's offset inside the layout and sx, sy, sz its size. solidBlocks set to 0
     * makes CastlePiece skip placing the templates.
     */
    public record Tile(String name, int x, int y, int z, int sx, int sy, int sz, int solidBlocks) {
        /**
         * One bit per cell, rounded up to whole bytes: 130×120×110 = 1,716,000 bits gives 214,500
         * bytes.
         */
        public int maskBytes() { return (sx * sy * sz + 7) >>> 3; }
        public ResourceLocation template() {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "paimons_castle/" + name);
        }
        public ResourceLocation mask() {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon",
                    "castle_air/paimons_castle/" + name + ".bin");
        }
    }

    public static final Tile[] TILES = {
            new Tile("section_0_0", 0, 0, 0, 130, SAVED_HEIGHT, 110, 148268),
            new Tile("section_0_1", 0, 0, 110, 130, SAVED_HEIGHT, 110, 141182),
            new Tile("section_1_0", 130, 0, 0, 130, SAVED_HEIGHT, 110, 183797),
            new Tile("section_1_1", 130, 0, 110, 130, SAVED_HEIGHT, 110, 170322)
    };

    private CastleLayout() {
    }
}
