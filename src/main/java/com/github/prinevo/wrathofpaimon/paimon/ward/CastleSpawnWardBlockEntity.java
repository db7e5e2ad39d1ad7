package com.github.prinevo.wrathofpaimon.paimon.ward;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CastleSpawnWardBlockEntity extends BlockEntity {
    public CastleSpawnWardBlockEntity(BlockPos pos, BlockState state) {
        super(CastleSpawnWardContent.type(), pos, state);
    }

    // onLoad fires on both logical sides, so guard the index lookup to the server level.
    @Override
    public void onLoad() {
        super.onLoad();
        // Runs only on the server and skips removed entities. Re-adding a position that is already
        // indexed changes nothing, so reloading the chunk does not mark the data dirty.
        if (!this.isRemoved() && this.level instanceof ServerLevel server) {
            CastleSpawnWardData.get(server).add(this.worldPosition);
        }
    }
}
