/*
 * Base block entity for the three impaled player variants, fitting them into GeckoLib so the
 * renderer can draw them as Geo models. It registers no controllers, so the animation file named
 * by both models is never driven, and subclasses only supply their registered type.
 */
package com.github.prinevo.wrathofpaimon.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Shared base for the impaled player block entities. */
public abstract class AbstractImpaledPlayerBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * GeckoLib keeps this block entity's animation state here; it is built from this during field
     * initialisation and returned unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected AbstractImpaledPlayerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
