// Stand-in for the game's parsed coordinates: three numbers, each absolute, relative to the source (~) or along its facing (^), resolved when the command runs.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record Coordinates(double x, double y, double z, boolean relativeX, boolean relativeY, boolean relativeZ,
        boolean local) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        if (local) {
            // ^left ^up ^forwards, as the source faces.
            Entity entity = source.getEntity();
            float yaw = entity != null ? entity.getYRot() : 0.0F;
            float pitch = entity != null ? entity.getXRot() : 0.0F;
            Vec3 left = Vec3.directionFromRotation(0.0F, yaw - 90.0F);
            Vec3 up = Vec3.directionFromRotation(pitch - 90.0F, yaw);
            Vec3 forwards = Vec3.directionFromRotation(pitch, yaw);
            return at.add(left.scale(x)).add(up.scale(y)).add(forwards.scale(z));
        }
        return new Vec3(relativeX ? at.x + x : x, relativeY ? at.y + y : y, relativeZ ? at.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }
}
