package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.movement.PaimonArenaAuroraVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.movement.PaimonArenaRisingOrbsVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.movement.PaimonAwakeningVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.movement.PaimonTeleportCubeVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.moves.BlackSunCollapseVfxClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side lifecycle driver for the ambient Paimon VFX.
 *
 * <p>Ticks those systems each client tick, calls their {@code render()} methods during the
 * {@link net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage#AFTER_PARTICLES}
 * stage, and clears all VFX state when the client level changes.</p>
 */
@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class PaimonAmbientVfxEvents {

    /**
     * The level object that was active on the previous client tick.
     * Compared against {@code Minecraft.level} each tick to detect world changes.
     */
    private static ClientLevel lastWorld = null;

    private PaimonAmbientVfxEvents() {}

    // ── Tick ──────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post ignored) {
        ClientLevel world = Minecraft.getInstance().level;

        // Detect a level change by object identity.
        if (world != lastWorld) {
            // The stored level is updated before clearing, and a change to null (leaving a world)
            // also clears, so effects from one level never carry into the next.
            lastWorld = world;
            clearAll();
        }

        // No level means nothing to tick; any state was already dropped by the change check above.
        if (world == null) return;

        PaimonAwakeningVfxClient.tick();
        PaimonArenaRisingOrbsVfxClient.tick();
        PaimonArenaAuroraVfxClient.tick();
        BlackSunCollapseVfxClient.tick();
    }

    // ── Render ────────────────────────────────────────────────────────────────

    /**
     * Renders all ambient VFX at
     * {@link RenderLevelStageEvent.Stage#AFTER_PARTICLES}.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // This event fires once per render stage, so without this filter each effect would draw
        // several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        PaimonAwakeningVfxClient.render(event);
        PaimonArenaRisingOrbsVfxClient.render(event);
        PaimonArenaAuroraVfxClient.render(event);
        // The black sun collapse draws through renderPersistent rather than render.
        BlackSunCollapseVfxClient.renderPersistent(event);
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    /**
     * Drops all active VFX state.
     * Automatically called when the client level changes.
     */
    public static void clearAll() {
        // The teleport cube is cleared here but is not ticked or rendered by this class.
        PaimonTeleportCubeVfxClient.clear();
        PaimonAwakeningVfxClient.clear();
        PaimonArenaRisingOrbsVfxClient.clear();
        PaimonArenaAuroraVfxClient.clear();
        BlackSunCollapseVfxClient.clear();
    }
}
