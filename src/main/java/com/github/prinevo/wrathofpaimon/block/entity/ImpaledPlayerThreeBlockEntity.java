/*
 * Block entity for the third impaled player variant, bound to the IMPALED_PLAYER_THREE type, which
 * ClientModEvents pairs with renderer variation 3.
 */
package com.github.prinevo.wrathofpaimon.block.entity;

import com.github.prinevo.wrathofpaimon.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class ImpaledPlayerThreeBlockEntity extends AbstractImpaledPlayerBlockEntity {
    public ImpaledPlayerThreeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IMPALED_PLAYER_THREE.get(), pos, state);
    }
}
