/*
 * A block entity that stores nothing and serves NpcPlacementBlock: it derives a stable UUID for
 * the NPC from the dimension and position, re-arms the spawn tick when its chunk loads, and
 * provides the throttled ticker that calls back into NpcPlacementBlock.tick.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NpcPlacementEntity extends BlockEntity {
    public NpcPlacementEntity(BlockPos pos, BlockState state) {
        super(SpyContent.markerType(), pos, state);
    }

    public UUID identity() {
        // Before the entity is attached to a level the name uses "unknown", which gives a
        // different UUID from the attached case. Callers therefore need level to be set.
        String dimension = level == null ? "unknown" : level.dimension().location().toString();
        // nameUUIDFromBytes returns a name-based (MD5) UUID. The same dimension and packed
        // position always give the same UUID, for example "wop_npc:minecraft:overworld:" followed
        // by pos.asLong().
        return UUID.nameUUIDFromBytes((
                "wop_npc:" + dimension + ":" + worldPosition.asLong()
        ).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server side schedules spawning.
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        // hasProperty is checked first because getValue would throw on a state without GENERATED.
        if (state.hasProperty(CastleMarkerState.GENERATED)
                && state.getValue(CastleMarkerState.GENERATED)) {
            // Loading a generated marker arms a spawn attempt one tick later, so spawning resumes
            // after the chunk reloads.
            level.scheduleTick(worldPosition, state.getBlock(), 1);
        }
    }
    public static void wopServerTick(
            net.minecraft.world.level.Level world,
            BlockPos pos,
            BlockState state,
            NpcPlacementEntity marker
    ) {
        // The check runs at most once per 20 game ticks, on server levels only.
        if (!(world instanceof ServerLevel level) || level.getGameTime() % 20L != 0L) {
            return;
        }
        // A stale call is skipped: GENERATED is false, a different block entity now sits at pos,
        // or the live block state no longer equals the one passed in.
        if (!state.hasProperty(CastleMarkerState.GENERATED)
                || !state.getValue(CastleMarkerState.GENERATED)
                || level.getBlockEntity(pos) != marker
                || !level.getBlockState(pos).equals(state)) {
            return;
        }
        if (state.getBlock() instanceof NpcPlacementBlock block) {
            block.tick(state, level, pos, level.getRandom());
        }
    }
}
