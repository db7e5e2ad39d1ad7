// Stand-in for the game's quarter-turn rotations about the vertical axis (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    // Turns a horizontal direction clockwise seen from above (NORTH -> EAST -> SOUTH -> WEST);
    // UP and DOWN are unchanged.
    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) return direction;
        Direction result = direction;
        for (int i = 0; i < ordinal(); i++) {
            result = switch (result) {
                case NORTH -> Direction.EAST;
                case EAST -> Direction.SOUTH;
                case SOUTH -> Direction.WEST;
                default -> Direction.NORTH;
            };
        }
        return result;
    }
}
