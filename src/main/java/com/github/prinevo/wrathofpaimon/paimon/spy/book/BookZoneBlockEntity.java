package com.github.prinevo.wrathofpaimon.paimon.spy.book;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the cursed book zone marker. */
public final class BookZoneBlockEntity extends BlockEntity {
    public BookZoneBlockEntity(BlockPos pos, BlockState state) {
        super(SpyContent.bookMarkerType(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Re-arms the registration tick when a generated marker's block entity loads on the server.
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        if (state.hasProperty(CastleMarkerState.GENERATED)
                && state.getValue(CastleMarkerState.GENERATED)) {
            level.scheduleTick(worldPosition, state.getBlock(), 1);
        }
    }
}
