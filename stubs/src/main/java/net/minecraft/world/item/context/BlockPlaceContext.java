// Stand-in for Minecraft's block placement context: the clicked block, or the one beside it when that is taken.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getClickedPos(), context.getClickedFace());
        BlockPos clicked = context.getClickedPos();
        this.placePos = context.getLevel().getBlockState(clicked).isAir() ? clicked : clicked.relative(context.getClickedFace());
    }

    /** The horizontal direction the placer faces. */
    public Direction getHorizontalDirection() {
        float yaw = getPlayer() == null ? 0 : getPlayer().getYRot();
        return switch (Math.floorMod(Math.round(yaw / 90.0F), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    @Override
    public BlockPos getClickedPos() {
        return placePos;
    }
}
