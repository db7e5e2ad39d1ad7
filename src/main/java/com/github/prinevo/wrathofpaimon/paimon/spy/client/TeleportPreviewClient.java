/*
 * Shows client-side teleport effects and an aiming preview for the signet. Each client tick
 * recomputes the aimed landing point while the local player holds the signet in either hand, and
 * clears all state when the level changes. The after-particles render pass first draws teleport
 * cubes started by network effects, then, if a landing point exists, draws a flat orange ring, a
 * rotating dashed outer ring and four bobbing diamond markers. Incoming effect packets go through
 * receive, which passes them to the cube effect client.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.client;

import com.github.prinevo.wrathofpaimon.finish.client.FinishRenderBuffers;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.movement.PaimonTeleportCubeVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyNetwork;
import com.github.prinevo.wrathofpaimon.paimon.spy.TeleportLanding;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class TeleportPreviewClient {
    /**
     * Written every tick and read by render; null means no preview should be drawn.
     */
    private static Vec3 destination;
    /**
     * Compared only by identity with the current level, so switching levels or leaving one (level
     * becomes null) is detected.
     */
    private static Object world;

    /**
     * Effects that arrive while no level is loaded are dropped.
     */
    public static void receive(SpyNetwork.TeleportEffect fx) {
        var mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        PaimonTeleportCubeVfxClient.externalTeleport(
                fx.owner(), fx.from(), fx.to(), fx.width(), fx.height(), fx.yaw());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // On a level change the old landing point and any cube effects still queued are discarded,
        // so nothing from the previous level is drawn in the new one.
        if (world != mc.level) {
            world = mc.level;
            destination = null;
            PaimonTeleportCubeVfxClient.clearExternal();
        }
        // Recomputed from scratch each tick: spectators, players without the signet and aims with
        // no valid landing all produce null.
        destination = mc.player != null && mc.level != null && !mc.player.isSpectator()
                && (mc.player.getMainHandItem().is(SpyContent.signet())
                || mc.player.getOffhandItem().is(SpyContent.signet()))
                ? TeleportLanding.aimed(mc.player).orElse(null)
                : null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only at this one keeps the preview from
        // being drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        // Cube effects are drawn even when there is no landing point to preview.
        PaimonTeleportCubeVfxClient.renderExternal(event);
        if (destination == null)
            return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null)
            return;

        // Vertices are built relative to the camera, because the pose matrix expects
        // camera-relative coordinates.
        var p = destination.subtract(event.getCamera().getPosition());
        var matrix = event.getPoseStack().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain hides the preview, but depth writes are off so the
        // translucent layers do not hide each other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // The finally block restores the render state even if building or drawing throws.
        try {
            var b = FinishRenderBuffers.get("com.github.prinevo.wrathofpaimon.paimon.spy.client.TeleportPreviewClient",
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            // Phase grows by 0.045 radians per tick, so the dashes make a full turn in about 140
            // ticks (2π / 0.045 ≈ 139.6).
            double phase = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false))
                    * 0.045;
            // For a player width of 0.6 this gives a ring radius of 0.39.
            double radius = mc.player.getBbWidth() * 0.65;
            // 48 segments of 7.5 degrees each form the full circle.
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI * 2.0 / 48.0;
                double next = (i + 1) * Math.PI * 2.0 / 48.0;
                quad(b, matrix, p, a, next, radius, radius + 0.035, 0.015, 0.65f);
                // Keeping 7 of every 12 segments gives four dashes of 52.5 degrees with
                // 37.5-degree gaps, shifted by phase so they rotate.
                if (i % 12 < 7) {
                    quad(b, matrix, p, a + phase, next + phase, radius + 0.10, radius + 0.13, 0.03, 0.35f);
                }
            }
            // Markers sit at 45, 135, 225 and 315 degrees on the inner ring and bob by ±0.05, each
            // offset by i so they move out of step.
            for (int i = 0; i < 4; i++) {
                double a = Math.PI / 4.0 + i * Math.PI / 2.0;
                double x = p.x + Math.cos(a) * radius;
                double z = p.z + Math.sin(a) * radius;
                double y = p.y + 0.15 + 0.05 * Math.sin(phase * 2.0 + i);
                // Two triangles share a horizontal base: an upper one rising 0.16 and a lower one
                // dropping 0.10 that fades to alpha 0.2, forming a diamond.
                vertex(b, matrix, x - 0.065, y, z, 0.7f);
                vertex(b, matrix, x, y + 0.16, z, 0.9f);
                vertex(b, matrix, x + 0.065, y, z, 0.7f);
                vertex(b, matrix, x - 0.065, y, z, 0.7f);
                vertex(b, matrix, x + 0.065, y, z, 0.7f);
                vertex(b, matrix, x, y - 0.10, z, 0.2f);
            }
            BufferUploader.drawWithShader(b.buildOrThrow());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Builds one segment of a flat ring between angles a and n at height y, as two triangles
     * spanning inner to outer radius.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 p, double a, double n, double inner, double outer,
                             double y, float alpha) {
        vertex(b, m, p.x + Math.cos(a) * inner, p.y + y, p.z + Math.sin(a) * inner, alpha);
        vertex(b, m, p.x + Math.cos(n) * inner, p.y + y, p.z + Math.sin(n) * inner, alpha);
        vertex(b, m, p.x + Math.cos(n) * outer, p.y + y, p.z + Math.sin(n) * outer, alpha);
        vertex(b, m, p.x + Math.cos(a) * inner, p.y + y, p.z + Math.sin(a) * inner, alpha);
        vertex(b, m, p.x + Math.cos(n) * outer, p.y + y, p.z + Math.sin(n) * outer, alpha);
        vertex(b, m, p.x + Math.cos(a) * outer, p.y + y, p.z + Math.sin(a) * outer, alpha);
    }

    /**
     * The colour is fixed orange; only alpha varies between the layers.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, double x, double y, double z, float a) {
        b.addVertex(m, (float) x, (float) y, (float) z).setColor(1f, 0.64f, 0.25f, a);
    }
}
