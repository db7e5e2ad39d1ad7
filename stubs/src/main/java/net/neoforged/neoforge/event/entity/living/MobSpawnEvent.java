// Stand-in for NeoForge's events about a mob about to spawn at a position (written from the mod's calls).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Asks whether the mob may spawn where it stands: FAIL refuses, SUCCEED allows, DEFAULT leaves it to the mob's own rules. */
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result {
            SUCCEED, DEFAULT, FAIL
        }

        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
            super(mob, level, x, y, z);
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }
}
