// Stand-in for NeoForge's EventHooks: the helpers the mod calls, each posting its event on the game bus.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class EventHooks {
    /** The stand-in has no game rules: this is the "mobGriefing" rule (on by default); the host may switch it. */
    public static boolean mobGriefing = true;

    private EventHooks() {
    }

    /** Whether the entity may change blocks in the level (the mob griefing rule). */
    public static boolean canEntityGrief(Level level, Entity entity) {
        return mobGriefing;
    }

    /** Posts LivingDestroyBlockEvent; true when no listener cancelled it. */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return !NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(entity, pos, state)).isCanceled();
    }

    /** Posts MobSpawnEvent.PositionCheck at the mob's position; DEFAULT falls back to the mob's own spawn rules. */
    public static boolean checkSpawnPosition(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
        MobSpawnEvent.PositionCheck event = NeoForge.EVENT_BUS.post(
                new MobSpawnEvent.PositionCheck(mob, level, mob.getX(), mob.getY(), mob.getZ()));
        return switch (event.getResult()) {
            case SUCCEED -> true;
            case FAIL -> false;
            case DEFAULT -> mob.checkSpawnRules(level, spawnType);
        };
    }

    /**
     * Posts FinalizeSpawnEvent at the mob's position. A listener that calls the spawn off marks the mob
     * (Mob.isSpawnCancelled), and the caller then leaves it out of the level.
     */
    @Nullable
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(
                new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ()));
        if (event.isSpawnCancelled()) {
            mob.setSpawnCancelled(true);
            return null;
        }
        return spawnData;
    }
}
