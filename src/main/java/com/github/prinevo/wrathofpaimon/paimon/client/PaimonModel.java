/*
 * Gives GeckoLib the same geometry, texture and animation files for every Paimon entity, and draws
 * it with a translucent render type.
 */
package com.github.prinevo.wrathofpaimon.paimon.client;

import com.github.prinevo.wrathofpaimon.paimon.PaimonContent;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class PaimonModel extends GeoModel<PaimonEntity> {
    private static final ResourceLocation MODEL = PaimonContent.id("geo/paimon.geo.json");
    private static final ResourceLocation TEXTURE = PaimonContent.id("textures/entity/paimon.png");
    private static final ResourceLocation ANIMATIONS = PaimonContent.id("animations/paimon.animation.json");

    @Override public ResourceLocation getModelResource(PaimonEntity entity) { return MODEL; }
    @Override public ResourceLocation getTextureResource(PaimonEntity entity) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(PaimonEntity entity) { return ANIMATIONS; }
    /**
     * A translucent type lets texture alpha, and the shader color alpha that the renderer sets for
     * ghost copies, blend with what is behind the model.
     */
    @Override public RenderType getRenderType(PaimonEntity entity, ResourceLocation texture) { return RenderType.entityTranslucent(texture); }
}
