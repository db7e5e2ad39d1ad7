// Stand-in for the game's mob navigation: heads straight for the wanted spot through the mob's move control
// (no path search: the stand-in's mobs only need to reach open spots they can see).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 goal;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() {
        goal = null;
    }

    public boolean isDone() {
        return goal == null;
    }

    public boolean isInProgress() {
        return goal != null;
    }

    public void tick() {
        if (goal == null) {
            return;
        }
        double dx = goal.x - mob.getX();
        double dz = goal.z - mob.getZ();
        if (dx * dx + dz * dz < reachedDistanceSqr() && Math.abs(goal.y - mob.getY()) < 1.0) {
            goal = null;
            return;
        }
        mob.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speedModifier);
    }

    protected double reachedDistanceSqr() {
        double reach = Math.max(0.5, mob.getBbWidth() / 2);
        return reach * reach;
    }
}
