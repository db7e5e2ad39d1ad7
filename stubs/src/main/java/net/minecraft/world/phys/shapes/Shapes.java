// Stand-in for the game's factory of common block shapes (written from the mod's calls).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    // The full unit cube of one block.
    public static VoxelShape block() {
        return BLOCK;
    }
}
