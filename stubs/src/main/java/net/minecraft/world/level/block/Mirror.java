// Stand-in for the game's structure mirroring modes (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    // Flips along Z: NORTH and SOUTH swap.
    LEFT_RIGHT,
    // Flips along X: EAST and WEST swap.
    FRONT_BACK;

    // The rotation that takes a facing to its mirrored facing.
    public Rotation getRotation(Direction facing) {
        Direction.Axis flipped = switch (this) {
            case NONE -> null;
            case LEFT_RIGHT -> Direction.Axis.Z;
            case FRONT_BACK -> Direction.Axis.X;
        };
        return facing.getAxis() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
