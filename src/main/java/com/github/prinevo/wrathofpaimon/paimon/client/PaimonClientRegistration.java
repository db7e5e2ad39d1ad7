/*
 * Registers the client renderer for the Paimon entity type on the mod event bus, on the client
 * side only.
 */
package com.github.prinevo.wrathofpaimon.paimon.client;

import com.github.prinevo.wrathofpaimon.paimon.PaimonContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PaimonClientRegistration {
    private PaimonClientRegistration() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // PaimonRenderer::new serves as the factory that receives the renderer context.
        event.registerEntityRenderer(PaimonContent.paimon(), PaimonRenderer::new);
    }
}
