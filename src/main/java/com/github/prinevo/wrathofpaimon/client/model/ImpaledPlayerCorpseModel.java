/*
 * GeckoLib model for the corpse half of an impaled player, rendered over the spear under the same
 * pose. Nothing stored in the block entity affects it: geometry comes from the variation number
 * and the viewer's skin, and the animation file is the one the spear model uses.
 */
package com.github.prinevo.wrathofpaimon.client.model;

import com.github.prinevo.wrathofpaimon.WrathOfPaimon;
import com.github.prinevo.wrathofpaimon.block.entity.AbstractImpaledPlayerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Selects the local player's wide or slim corpse geometry and uses the local player's skin. */
public final class ImpaledPlayerCorpseModel<T extends AbstractImpaledPlayerBlockEntity> extends GeoModel<T> {
    /**
     * Used while there is no local player, for example before a world has been joined.
     */
    private static final ResourceLocation FALLBACK_SKIN = ResourceLocation.fromNamespaceAndPath(
        "minecraft", "textures/entity/player/wide/steve.png");

    private final int variation;
    public ImpaledPlayerCorpseModel(int variation) {
        this.variation = variation;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        AbstractClientPlayer player = Minecraft.getInstance().player;
        // A null player or a wide skin gives no suffix; example: variation 2 with a slim skin
        // yields geo/block/impaled_player_2_corpse_slim.geo.json.
        String suffix = player != null && player.getSkin().model() == PlayerSkin.Model.SLIM
            ? "_slim" : "";
        return WrathOfPaimon.prefix(
            "geo/block/impaled_player_" + this.variation + "_corpse" + suffix + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        AbstractClientPlayer player = Minecraft.getInstance().player;
        // Every corpse is therefore drawn in the viewing player's own skin, not the skin of any
        // stored player.
        return player == null ? FALLBACK_SKIN : player.getSkin().texture();
    }

    @Override
    public ResourceLocation getAnimationResource(T iAnimatable) {
        return WrathOfPaimon.prefix("animations/block/impaled_player.animation.json");
    }
}
