/*
 * Three handlers apply one shared test: the entity type is blocked, the level is a ServerLevel,
 * and the ward data blocks that position. The spawn events supply double coordinates that are
 * floored to a block position, while the join check uses the entity's own block position. Lowest
 * priority makes these run after higher-priority listeners, so the FAIL result or cancel set here
 * is not overwritten by them.
 */
package com.github.prinevo.wrathofpaimon.paimon.ward;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

// Keeps the blocked mob types out of warded columns (altitude-blind): natural
// spawns fail at PositionCheck, other spawns are cancelled at FinalizeSpawn,
// and freshly created entities (not ones loaded from disk) are refused on join.
@EventBusSubscriber(modid = "wrathofpaimon")
public final class CastleSpawnWardEvents {

    private CastleSpawnWardEvents() {
    }

    /**
     * Six entity types count as blocked; any other type, e.g. ZOMBIE, returns false and is never
     * stopped.
     */
    public static boolean blockedType(EntityType<?> type) {
        return type == EntityType.PIGLIN
                || type == EntityType.ZOMBIFIED_PIGLIN
                || type == EntityType.GHAST
                || type == EntityType.MAGMA_CUBE
                || type == EntityType.SKELETON
                || type == EntityType.ENDERMAN;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void position(MobSpawnEvent.PositionCheck event) {
        if (blockedType(event.getEntity().getType())
                && event.getLevel() instanceof ServerLevel level
                && CastleSpawnWardData.get(level).blocks(
                        BlockPos.containing(event.getX(), event.getY(), event.getZ()))) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizeSpawn(FinalizeSpawnEvent event) {
        if (blockedType(event.getEntity().getType())
                && event.getLevel() instanceof ServerLevel level
                && CastleSpawnWardData.get(level).blocks(
                        BlockPos.containing(event.getX(), event.getY(), event.getZ()))) {
            event.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // The instanceof test must come before the data lookup because it binds level, and
        // loadedFromDisk lets mobs saved inside a ward still load.
        if (!event.loadedFromDisk()
                && blockedType(event.getEntity().getType())
                && event.getLevel() instanceof ServerLevel level
                && CastleSpawnWardData.get(level).blocks(event.getEntity().blockPosition())) {
            event.setCanceled(true);
        }
    }
}
