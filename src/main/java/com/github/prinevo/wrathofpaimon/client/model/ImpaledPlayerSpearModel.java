/*
 * GeckoLib model for the spear half of an impaled player, drawn first with the corpse model on top
 * under the same pose. Only the geometry depends on the variation; the texture and animation are
 * the same for all three.
 */
package com.github.prinevo.wrathofpaimon.client.model;

import com.github.prinevo.wrathofpaimon.WrathOfPaimon;
import com.github.prinevo.wrathofpaimon.block.entity.AbstractImpaledPlayerBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ImpaledPlayerSpearModel<T extends AbstractImpaledPlayerBlockEntity> extends GeoModel<T> {
    private final int variation;
    public ImpaledPlayerSpearModel(int variation) {
        this.variation = variation;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // Example: variation 3 resolves to
        // wrathofpaimon:geo/block/impaled_player_3_spear.geo.json.
        return WrathOfPaimon.prefix(
            "geo/block/impaled_player_" + this.variation + "_spear.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return WrathOfPaimon.prefix("textures/block/paimon_spear.png");
    }

    @Override
    public ResourceLocation getAnimationResource(T iAnimatable) {
        return WrathOfPaimon.prefix("animations/block/impaled_player.animation.json");
    }
}
