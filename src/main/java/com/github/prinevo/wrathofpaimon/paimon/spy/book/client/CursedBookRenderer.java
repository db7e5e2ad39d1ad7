/*
 * Renders the cursed book entity through GeckoLib, pairing a renderer that lifts the model by half
 * the entity's hitbox height with a nested Model that maps every book to the same geometry,
 * texture and animation files. The static register handler runs on the mod event bus, on the
 * client only, and binds the renderer constructor to the book entity type during renderer
 * registration.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book.client;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer do Cursed Book. O modelo é deslocado para cima em metade da altura da hitbox.
 */
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CursedBookRenderer extends GeoEntityRenderer<CursedBookEntity> {

    /**
     * Each renderer instance builds its own Model; the shadow radius of 0.3 is in blocks.
     */
    public CursedBookRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model());
        this.shadowRadius = 0.3F;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SpyContent.book(), CursedBookRenderer::new);
    }

    @Override
    public void render(CursedBookEntity book, float ew, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // The push and pop bracket the translation so the lift applies only to this book; without
        // popPose the offset would carry into whatever is drawn next with the same stack. For
        // example, a hitbox 0.5 tall raises the model by 0.25 blocks.
        pose.pushPose();
        pose.translate(0, book.getBbHeight() * 0.5, 0);
        super.render(book, ew, pt, pose, buf, light);
        pose.popPose();
    }

    /** Model GeckoLib apontando pros assets do cursed book. */
    public static final class Model extends GeoModel<CursedBookEntity> {
        /**
         * All three resources sit under the wrathofpaimon namespace and ignore the entity
         * argument, so every book shares the same assets.
         */
        @Override
        public ResourceLocation getModelResource(CursedBookEntity book) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "geo/cursed_book.geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(CursedBookEntity book) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/entity/cursed_book.png");
        }

        @Override
        public ResourceLocation getAnimationResource(CursedBookEntity book) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "animations/cursed_book.animation.json");
        }
    }
}
