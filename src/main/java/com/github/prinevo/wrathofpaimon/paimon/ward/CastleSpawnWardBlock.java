package com.github.prinevo.wrathofpaimon.paimon.ward;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

// The ward block: its block entity records the anchor on load, and removing the block lifts it.
public final class CastleSpawnWardBlock extends Block implements EntityBlock {
    public CastleSpawnWardBlock() {
        super(BlockBehaviour.Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CastleSpawnWardBlockEntity(pos, state);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real replacement lifts the ward; a state change of the same block keeps it.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            CastleSpawnWardData.get(server).remove(pos);
        }
        super.onRemove(state, level, pos, newState, moving);
    }
}
