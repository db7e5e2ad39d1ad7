/*
 * Places a block whose visible form comes entirely from its block entity, made by the supplier
 * handed to the constructor, so one block class can serve several variants.
 */
package com.github.prinevo.wrathofpaimon.block;

import com.github.prinevo.wrathofpaimon.block.entity.AbstractImpaledPlayerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A decorative impaled player. Everything visible is drawn by ImpaledPlayerRenderer from the
 * block entity that the given factory makes.
 */
public final class ImpaledPlayerBlock extends Block implements EntityBlock {
    /**
     * Set once per block instance; every block entity this block creates comes from it.
     */
    private final BlockEntityType.BlockEntitySupplier<? extends AbstractImpaledPlayerBlockEntity> factory;

    public ImpaledPlayerBlock(BlockEntityType.BlockEntitySupplier<? extends AbstractImpaledPlayerBlockEntity> factory) {
        // noOcclusion keeps neighbouring faces from being culled against this block, since the
        // drawn model does not fill the cube.
        super(BlockBehaviour.Properties.of().noOcclusion());
        this.factory = factory;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each call makes a fresh block entity of the factory's subtype, so each variant gets its
        // own block entity type.
        return this.factory.create(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so nothing shows unless a block-entity
        // renderer is registered for the type.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
