package com.github.prinevo.wrathofpaimon.paimon.placement;

import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the Paimon marker; it carries the castle scope stamp in its persistent data. */
public final class PaimonPlacementBlockEntity extends BlockEntity {
	public PaimonPlacementBlockEntity(BlockPos pos, BlockState state) {
		super(PaimonPlacementContent.markerType(), pos, state);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Reschedules the spawn when a generated marker's chunk loads, not only right after
		// placement.
		if (level == null || level.isClientSide) return;
		BlockState state = getBlockState();
		if (state.hasProperty(CastleMarkerState.GENERATED)
			&& state.getValue(CastleMarkerState.GENERATED)) {
			level.scheduleTick(worldPosition, state.getBlock(), 1);
		}
	}
}
