/*
 * Client-only mod-bus listener that attaches an ImpaledPlayerRenderer to each of the three impaled
 * player block entity types. The number passed to each renderer selects its spear and corpse
 * geometry files, so types ONE, TWO and THREE draw with variations 1, 2 and 3.
 */
package com.github.prinevo.wrathofpaimon.client;

import com.github.prinevo.wrathofpaimon.WrathOfPaimon;
import com.github.prinevo.wrathofpaimon.client.renderer.ImpaledPlayerRenderer;
import com.github.prinevo.wrathofpaimon.registry.ModBlockEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = WrathOfPaimon.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private ClientModEvents() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
            ModBlockEntities.IMPALED_PLAYER_ONE.get(),
            context -> new ImpaledPlayerRenderer<>(context, 1));
        event.registerBlockEntityRenderer(
            ModBlockEntities.IMPALED_PLAYER_TWO.get(),
            context -> new ImpaledPlayerRenderer<>(context, 2));
        event.registerBlockEntityRenderer(
            ModBlockEntities.IMPALED_PLAYER_THREE.get(),
            context -> new ImpaledPlayerRenderer<>(context, 3));
    }
}
