/*
 * Drives one full-screen post-processing shader at a time for a boss ultimate, chosen by Mode and
 * tied to the boss UUID that asked for it. activate records the owner, mode and a tick budget. The
 * client tick listener counts that budget down, loads the shader on the first tick it can, and
 * shuts it down once the budget runs out, the owner stops it, or the player leaves the world. The
 * loaded and failed flags are shared by enable and disable, so within one activation a shader is
 * loaded at most once and a missing or broken one is not retried every tick.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class PaimonUltimateShaderClient {
    public enum Mode { NONE, EDICT, LAST_GARDEN }

    /**
     * Post chain used for EDICT and for any mode other than LAST_GARDEN in enable.
     */
    private static final ResourceLocation EDICT = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "shaders/post/paimon_monochrome_edict.json");
    private static final ResourceLocation LAST_GARDEN = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "shaders/post/paimon_last_garden.json");
    private static Mode mode = Mode.NONE;
    private static UUID owner;
    /**
     * Remaining client ticks of the current effect.
     */
    private static int ticks;
    /**
     * Set when enable saw a current renderer effect after loading; disable only shuts the renderer
     * effect down while this is set.
     */
    private static boolean loaded;
    /**
     * Latches a missing resource or load error so tick stops calling enable until activate
     * switches owner or mode, or the state is reset.
     */
    private static boolean failed;

    private PaimonUltimateShaderClient() {}

    /**
     * A different boss or mode tears down the current effect and restarts the count; the same boss
     * and mode only extend it. For example, with 40 ticks left, activate(..., 30) keeps 40 and
     * activate(..., 60) raises it to 60.
     */
    public static void activate(UUID boss, Mode wanted, int duration) {
        if (wanted == Mode.NONE || duration <= 0) return;
        if (owner == null || !owner.equals(boss) || mode != wanted) {
            disable(Minecraft.getInstance());
            owner = boss;
            mode = wanted;
            failed = false;
            ticks = 0;
        }
        ticks = Math.max(ticks, duration);
    }

    public static void stopOwner(UUID boss) {
        // Only the owning boss can cancel; other UUIDs are ignored.
        if (owner != null && owner.equals(boss)) clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world, or having no player, drops all state.
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        if (ticks <= 0 || mode == Mode.NONE) {
            disable(mc);
            owner = null;
            mode = Mode.NONE;
            ticks = 0;
            failed = false;
            return;
        }
        // Decrement before enabling, so a duration of 1 shows the effect for exactly one tick; the
        // next tick sees 0 and disables it.
        ticks--;
        if (!loaded && !failed) enable(mc);
    }

    /**
     * Picks the post chain plus its program json and fragment shader by mode, and checks that all
     * three exist before touching the renderer.
     */
    private static void enable(Minecraft mc) {
        ResourceLocation post = mode == Mode.LAST_GARDEN ? LAST_GARDEN : EDICT;
        String programName = mode == Mode.LAST_GARDEN ? "paimon_last_garden" : "paimon_monochrome_edict";
        ResourceLocation program = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "shaders/program/" + programName + ".json");
        ResourceLocation fragment = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "shaders/program/" + programName + ".fsh");
        if (mc.getResourceManager().getResource(post).isEmpty()
                || mc.getResourceManager().getResource(program).isEmpty()
                || mc.getResourceManager().getResource(fragment).isEmpty()) {
            failed = true;
            return;
        }
        try {
            // Any current effect, including one not loaded here, is shut down before loading.
            if (mc.gameRenderer.currentEffect() != null) mc.gameRenderer.shutdownEffect();
            mc.gameRenderer.loadEffect(post);
            loaded = mc.gameRenderer.currentEffect() != null;
            if (!loaded) failed = true;
        } catch (Throwable ignored) {
            loaded = false;
            failed = true;
        }
    }

    private static void disable(Minecraft mc) {
        if (!loaded) return;
        try { mc.gameRenderer.shutdownEffect(); } catch (Throwable ignored) {}
        loaded = false;
    }

    /**
     * Full reset of owner, mode, budget and flags, also reached from tick when the world is gone.
     */
    public static void clear() {
        disable(Minecraft.getInstance());
        mode = Mode.NONE;
        owner = null;
        ticks = 0;
        failed = false;
    }
}
