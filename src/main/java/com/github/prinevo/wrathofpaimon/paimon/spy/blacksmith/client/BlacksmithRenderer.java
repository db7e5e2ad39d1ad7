/*
 * Renders the blacksmith entity through GeckoLib and registers that renderer on the client mod
 * event bus. The nested Model returns the same fixed geometry, texture and animation resources for
 * every entity, whatever its state.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.client;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlacksmithRenderer extends GeoEntityRenderer<CastleBlacksmithEntity> {
    public BlacksmithRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        // Sets the size of the round ground shadow under the entity.
        this.shadowRadius = 0.35F;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference lets the game build a renderer from each context it supplies.
        event.registerEntityRenderer(SpyContent.blacksmith(), BlacksmithRenderer::new);
    }

    /**
     * Every getter ignores its entity argument, so all blacksmiths share one look and animation
     * set.
     */
    public static final class Model extends GeoModel<CastleBlacksmithEntity> {
        public static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "geo/castle_blacksmith.geo.json");
        public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/entity/castle_blacksmith.png");
        public static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "animations/castle_blacksmith.animation.json");

        @Override
        public ResourceLocation getModelResource(CastleBlacksmithEntity entity) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(CastleBlacksmithEntity entity) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(CastleBlacksmithEntity entity) {
            return ANIMATION;
        }
    }
}
