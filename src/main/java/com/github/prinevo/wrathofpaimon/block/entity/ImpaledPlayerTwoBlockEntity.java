/*
 * Block entity for the second impaled player variant, bound to the IMPALED_PLAYER_TWO type, which
 * ClientModEvents pairs with renderer variation 2.
 */
package com.github.prinevo.wrathofpaimon.block.entity;

import com.github.prinevo.wrathofpaimon.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class ImpaledPlayerTwoBlockEntity extends AbstractImpaledPlayerBlockEntity {
    public ImpaledPlayerTwoBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IMPALED_PLAYER_TWO.get(), pos, state);
    }
}
