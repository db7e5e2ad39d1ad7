/*
 * Renders the castle spy entity with GeckoLib. The class registers itself on the client mod bus
 * and, when renderers are registered, ties SpyContent.spy() to its constructor. The inner Model
 * returns fixed resources: geometry and texture from the netherman namespace, and animation from
 * this mod.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.client;

import com.github.prinevo.wrathofpaimon.paimon.spy.CastleSpyEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpyRenderer extends GeoEntityRenderer<CastleSpyEntity> {

    public SpyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model());
        // Shadow radius in blocks.
        this.shadowRadius = 0.35F;
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SpyContent.spy(), SpyRenderer::new);
    }

    /**
     * Every method ignores the entity and returns the same resource.
     */
    public static final class Model extends GeoModel<CastleSpyEntity> {
        @Override
        public ResourceLocation getModelResource(CastleSpyEntity entity) {
            return ResourceLocation.fromNamespaceAndPath("netherman", "geo/welcomer.geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(CastleSpyEntity entity) {
            return ResourceLocation.fromNamespaceAndPath("netherman", "textures/entity/welcomer.png");
        }

        @Override
        public ResourceLocation getAnimationResource(CastleSpyEntity entity) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "animations/castle_spy.animation.json");
        }
    }
}
