// Stand-in for the game's world border: a square around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Fixed at the origin here; the game's border center can move.
 */
public class WorldBorder {
    private double size = 59999968;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public boolean isWithinBounds(double x, double z) {
        return Math.abs(x) < size / 2 && Math.abs(z) < size / 2;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ) && isWithinBounds(box.maxX, box.maxZ);
    }
}
