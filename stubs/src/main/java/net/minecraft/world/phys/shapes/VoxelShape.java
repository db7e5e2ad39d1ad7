// Stand-in for the game's block shape, held as a list of boxes in block-local coordinates (written from the mod's calls).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    // Highest coordinate of the shape along the axis; negative infinity for an empty shape.
    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> box.maxX;
                case Y -> box.maxY;
                case Z -> box.maxZ;
            });
        }
        return max;
    }

    // The boxes, for the collision and ray code of the other stand-ins.
    public List<AABB> toAabbs() {
        return boxes;
    }
}
