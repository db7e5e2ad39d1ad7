/*
 * Hooks the dialogue client into NeoForge's game event bus on the client only: each post client
 * tick advances dialogue tracks and pending choices, and each post GUI render draws the current
 * line.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class PaimonDialogueClientEvents {
    private PaimonDialogueClientEvents() {
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        PaimonDialogueClient.tick();
    }

    @SubscribeEvent
    public static void renderDialogue(RenderGuiEvent.Post event) {
        PaimonDialogueClient.overlay(event.getGuiGraphics());
    }
}
