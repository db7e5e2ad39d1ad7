// Stand-in for the game's move control: turns the mob toward the wanted spot and walks it forward.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected boolean moving;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        moving = true;
    }

    public boolean hasWanted() {
        return moving;
    }

    public void tick() {
        if (!moving) {
            mob.zza = 0;
            return;
        }
        moving = false;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        if (dx * dx + dz * dz < 2.5E-7) {
            mob.zza = 0;
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
        mob.setYBodyRot(mob.getYRot());
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        mob.setSpeed(speed);
        // Never jumps, unlike the game's move control, which can jump toward a wanted spot above
        // the mob's step height.
        mob.zza = speed;
    }

    protected static float rotlerp(float from, float to, float maxTurn) {
        float delta = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(delta, -maxTurn, maxTurn);
    }
}
