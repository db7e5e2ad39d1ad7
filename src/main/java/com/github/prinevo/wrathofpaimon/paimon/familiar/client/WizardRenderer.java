/*
 * Renders the castle wizard entity with GeckoLib, loading the model, texture and animation from
 * fixed paths in the wrathofpaimon namespace and casting a 0.45 shadow.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.paimon.familiar.CastleWizardEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class WizardRenderer extends GeoEntityRenderer<CastleWizardEntity> {
    public WizardRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.shadowRadius = 0.45F;
    }

    /**
     * Every method ignores its entity argument, so all wizards share the same three resources and
     * any per-entity variation would need to be added here.
     */
    private static final class Model extends GeoModel<CastleWizardEntity> {
        @Override public ResourceLocation getModelResource(CastleWizardEntity entity) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "geo/castle_wizard.geo.json");
        }
        @Override public ResourceLocation getTextureResource(CastleWizardEntity entity) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/entity/castle_wizard.png");
        }
        @Override public ResourceLocation getAnimationResource(CastleWizardEntity entity) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "animations/castle_wizard.animation.json");
        }
    }
}
