/*
 * Block entity for the first impaled player variant, bound to the IMPALED_PLAYER_ONE type, which
 * ClientModEvents pairs with renderer variation 1.
 */
package com.github.prinevo.wrathofpaimon.block.entity;

import com.github.prinevo.wrathofpaimon.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class ImpaledPlayerOneBlockEntity extends AbstractImpaledPlayerBlockEntity {
    public ImpaledPlayerOneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IMPALED_PLAYER_ONE.get(), pos, state);
    }
}
