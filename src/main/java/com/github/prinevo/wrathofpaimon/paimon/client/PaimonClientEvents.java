/*
 * Routes client tick, world render, camera, fog and GUI events to the Paimon effect subsystems,
 * and resets those subsystems whenever the client level object changes. ensureWorld compares the
 * cached level with the current one and, on a change, clears visual effects, arena, camera shake,
 * dialogue and the pause-aware clock. The tick, world render and packet paths call it before
 * touching state, so nothing from a previous level survives.
 */
package com.github.prinevo.wrathofpaimon.paimon.client;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonArenaClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonCameraShakeClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy.PaimonEntropyDriver;
import com.github.prinevo.wrathofpaimon.paimon.client.ui.PaimonDialogueClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class PaimonClientEvents {
    private static ClientLevel world;
    private PaimonClientEvents() {}

    /** Clears all client-side Paimon state whenever the client level changes. */
    public static void ensureWorld() {
        ClientLevel next = Minecraft.getInstance().level;
        // This is also true at startup while both are null, so nothing is cleared before a level
        // exists.
        if (world == next) return;
        world = next;
        PaimonVfxClient.clear();
        PaimonArenaClient.clear();
        PaimonCameraShakeClient.clear();
        PaimonDialogueClient.clear();
        PaimonClientClock.reset();
    }

    /**
     * Calling the clock each tick keeps its last reading recent, so time spent paused is added to
     * its paused total as it passes.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { ensureWorld(); PaimonClientClock.now(); PaimonArenaClient.tick(); }
    /**
     * Rendering also checks the level, so effects from a previous level are never drawn, even
     * before the first tick. The sky stage hands the frame's view to the entropy driver before it
     * draws after the level.
     */
    @SubscribeEvent public static void world(RenderLevelStageEvent event) { ensureWorld(); if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) PaimonEntropyDriver.beforeWorld(event.getPoseStack()); PaimonArenaClient.render(event); PaimonVfxClient.render(event); }
    /**
     * These handlers skip ensureWorld and pass the event straight through.
     */
    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles event) { PaimonCameraShakeClient.camera(event); }
    @SubscribeEvent public static void fog(ViewportEvent.ComputeFogColor event) { PaimonArenaClient.fog(event); }
    @SubscribeEvent public static void gui(RenderGuiEvent.Post event) { PaimonArenaClient.overlay(event.getGuiGraphics()); }
}
