/*
 * Keeps the latest arena packet for each boss, keyed by boss UUID, together with the client time
 * it arrived, and turns that state into fog tint, a screen frame, impact flashes and stage titles.
 * accept validates and stores packets, and a stage change also starts a title and an impact flash.
 * tick drops arenas that belong to another dimension or have not been refreshed within 3500 ms.
 * fog and overlay both use the arena nearest the camera or player and a strength that fades across
 * the arena edge. The flash timestamps, flash stage and impact strength are shared static state
 * that clear resets.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientClock;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonArenaS2C;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side arena atmosphere: fog tint, screen frame, impact flashes and
 * stage titles for active Paimon arenas.
 */
public final class PaimonArenaClient {
    /**
     * Pairs a packet with the client-clock time it was received; tick uses that time to expire
     * arenas that the server stops refreshing.
     */
    private record Arena(PaimonArenaS2C packet, long received) {}

    private static final Map<UUID, Arena> ARENAS = new LinkedHashMap<>();
    private static long stageFlash, impactFlash;
    private static int flashStage;
    private static float impactStrength;

    private PaimonArenaClient() {}

    public static void accept(PaimonArenaS2C packet) {
        Minecraft mc = Minecraft.getInstance();
        // Rejects the packet when there is no level, it is for another dimension, its center is
        // not finite, its radius is outside 12–192, or its stage is outside 0–5. This check runs
        // before the inactive case, so a rejected inactive packet also leaves its arena in place.
        if (mc.level == null || !mc.level.dimension().location().equals(packet.dimension()) || !finite(packet.center()) || packet.radius() < 12F || packet.radius() > 192F || packet.stage() < 0 || packet.stage() > 5) return;
        Arena old = ARENAS.get(packet.bossUuid());
        if (!packet.active()) { ARENAS.remove(packet.bossUuid()); return; }
        ARENAS.put(packet.bossUuid(), new Arena(packet, PaimonClientClock.now()));
        // A newly seen arena or a changed stage starts the title timer and an impact flash of 0.72
        // for stages 3 and up, or 0.38 below that; repeat packets with the same stage only refresh
        // the receive time.
        if (old == null || old.packet.stage() != packet.stage()) {
            stageFlash = PaimonClientClock.now(); flashStage = packet.stage();
            impact(packet.center(), packet.stage() >= 3 ? 0.72F : 0.38F);
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance(); long now = PaimonClientClock.now();
        // Arenas must be resent within 3500 ms or they vanish; any arena is also dropped once the
        // player has no level or is in another dimension.
        ARENAS.values().removeIf(a -> mc.level == null || !mc.level.dimension().location().equals(a.packet.dimension()) || now - a.received > 3500L);
    }

    public static void impact(Vec3 origin, float strength) {
        Minecraft mc = Minecraft.getInstance();
        // Impacts more than 48 blocks from the player are ignored entirely and leave the current
        // flash untouched.
        if (mc.player == null || mc.player.position().distanceTo(origin) > 48D) return;
        long now = PaimonClientClock.now();
        if (now - impactFlash >= 320) impactStrength = 0F;
        impactFlash = now;
        // The strongest impact in the flash window wins, capped at 1; overlay and the next impact
        // reset it to 0 once the flash is over 320 ms old.
        impactStrength = Math.max(impactStrength, Math.min(1F, strength));
    }

    public static void render(RenderLevelStageEvent e) {}

    public static void fog(ViewportEvent.ComputeFogColor e) {
        Arena arena = nearest(e.getCamera().getPosition()); if (arena == null) return;
        boolean domain = arena.packet.stage() == 5;
        // Blend weight is edge strength times 0.42 in stage 5, 0.34 in stages 3–4 and 0.22 below;
        // for example, stage 5 at strength 1 gives red = old × 0.58 + 0.25 × 0.42.
        float s = strength(arena.packet, e.getCamera().getPosition()) * (domain ? 0.42F : arena.packet.stage() >= 3 ? 0.34F : 0.22F);
        float r = domain ? 0.25F : (arena.packet.stage() >= 3 ? 0.30F : 0.22F);
        float g = domain ? 0.024F : (arena.packet.stage() >= 3 ? 0.018F : 0.025F);
        float b = domain ? 0.12F : (arena.packet.stage() >= 3 ? 0.075F : 0.035F);
        e.setRed(e.getRed() * (1F - s) + r * s); e.setGreen(e.getGreen() * (1F - s) + g * s); e.setBlue(e.getBlue() * (1F - s) + b * s);
    }

    public static void overlay(GuiGraphics gui) {
        Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.options.hideGui || ARENAS.isEmpty()) return;
        Arena arena = nearest(mc.player.position()); if (arena == null) return; float s = strength(arena.packet, mc.player.position()); if (s <= 0) return;
        // Side bar width is 18 px scaled by strength, so strength 0.5 gives 9 px and strength 0
        // gives none.
        int w = gui.guiWidth(), h = gui.guiHeight(); int thick = (int) (18F * s);
        // cinematic frame, thicker near the arena edge
        gui.fill(0, 0, w, 3, 0x99320A11); gui.fill(0, h - 3, w, h, 0x99320A11); gui.fill(0, 3, thick, h - 3, 0x241B050B); gui.fill(w - thick, 3, w, h - 3, 0x241B050B);
        long now = PaimonClientClock.now();
        long age = now - impactFlash;
        // Flash alpha decays linearly over 320 ms and is capped at 0.22; for example, 160 ms after
        // a 0.72 impact, a = 0.36 and 0.36 × 0.22 ≈ 0.079, which is about 20/255 opacity.
        if (age < 320) { float a = (1F - age / 320F) * impactStrength; gui.fill(0, 0, w, h, ((int) (Math.min(.22F, a * .22F)*255)<<24) | (arena.packet.stage() >= 3 ? 0x8A164D : 0xA51A13)); } else impactStrength = 0F;
        long title = now - stageFlash;
        // Titles show for 2.6 s; stage 0 and stage 3 get no title.
        if (title < 2600 && flashStage > 0 && flashStage != 3) {
            // Fades in over the first 260 ms and out over the last 480 ms; in between both terms
            // exceed 1, so fade stays at 1.
            float fade = (float) Math.min(1, Math.min(title / 260.0, (2600.0 - title) / 480.0));
            // Any stage other than 1, 2 or 5 that reaches this point, which in practice is 4, uses
            // the phase-two title.
            String key = flashStage == 1 ? "ui.wrathofpaimon.arena_descends" : flashStage == 2 ? "ui.wrathofpaimon.silence" : flashStage == 5 ? "ui.wrathofpaimon.kings_domain" : "ui.wrathofpaimon.phase_two";
            Component c = Component.translatable(key); int alpha = (int) (fade * 255);
            gui.drawCenteredString(mc.font, c, w / 2, 38, (alpha << 24) | 0xFFD36A);
            // The underline half-width is the text width plus 44, capped at 150 px and scaled by
            // fade.
            int half = (int) (Math.min(150, mc.font.width(c) + 44) * fade);
            gui.fill(w / 2 - half, 52, w / 2 + half, 53, ((int) (fade * 190)<<24) | 0xB81725);
        }
    }

    /**
     * Uses squared 3D distance to the center and returns null when no arena is stored; on a tie
     * the earlier-inserted arena wins.
     */
    private static Arena nearest(Vec3 at) { Arena best = null; double bd = Double.MAX_VALUE; for (Arena a : ARENAS.values()) { double d = a.packet.center().distanceToSqr(at); if (d < bd) { bd = d; best = a; } } return best; }
    /**
     * Full strength up to radius − 6 blocks horizontally, falling to 0 at radius + 12; for
     * example, with radius 40 and d = 43, the result is 1 − 9/18 = 0.5.
     */
    private static float strength(PaimonArenaS2C p, Vec3 at) { double d = at.subtract(p.center()).horizontalDistance(); return (float) Math.max(0, Math.min(1, 1D - (d - p.radius() + 6D) / 18D)); }
    private static boolean finite(Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }
    public static void clear() { ARENAS.clear(); impactFlash = 0; stageFlash = 0; impactStrength = 0; }
}
