/*
 * Block entity for the wizard marker that supplies a stable wizard UUID and starts the spawn tick
 * for generated markers when they load, alongside the tick that onPlace schedules.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class WizardPlacementBlockEntity extends BlockEntity {
    public WizardPlacementBlockEntity(BlockPos pos, BlockState state) {
        super(FamiliarContent.wizardMarkerType(), pos, state);
    }

    /**
     * A name-based UUID built from the dimension id and packed position, so the same marker spot
     * always yields the same wizard UUID; "unknown" is used before a level is set.
     */
    public java.util.UUID identity() {
        String dimension = level == null
            ? "unknown"
            : level.dimension().location().toString();
        return java.util.UUID.nameUUIDFromBytes(
            ("wop_wizard:" + dimension + ":" + worldPosition.asLong())
                .getBytes(StandardCharsets.UTF_8)
        );
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client copies and unplaced entities do nothing.
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        if (state.hasProperty(CastleMarkerState.GENERATED)
            && state.getValue(CastleMarkerState.GENERATED)) {
            level.scheduleTick(worldPosition, state.getBlock(), 1);
        }
    }
}
