// Stand-in for the game's flying move control: also climbs or sinks toward the wanted height.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void tick() {
        if (!moving) {
            if (!hoversInPlace) {
                mob.setNoGravity(false);
            }
            mob.yya = 0;
            mob.zza = 0;
            return;
        }
        moving = false;
        mob.setNoGravity(true);
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getY();
        double dz = wantedZ - mob.getZ();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            mob.yya = 0;
            mob.zza = 0;
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
        mob.setYBodyRot(mob.getYRot());
        float speed = (float) (speedModifier * mob.getAttributeValue(mob.onGround() ? Attributes.MOVEMENT_SPEED : Attributes.FLYING_SPEED));
        mob.setSpeed(speed);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Math.abs(dy) > 1.0E-5 || horizontal > 1.0E-5) {
            float pitch = (float) -(Mth.atan2(dy, horizontal) * 180.0 / Math.PI);
            mob.setXRot(rotlerp(mob.getXRot(), pitch, maxTurn));
            mob.yya = dy > 0 ? speed : -speed;
        }
        mob.zza = speed;
    }
}
