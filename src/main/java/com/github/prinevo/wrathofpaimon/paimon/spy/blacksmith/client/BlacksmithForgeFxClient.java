/*
 * Draws a glowing forge effect for each blacksmith entity that is still working, once per frame
 * after particles are rendered. The render handler opens one shared triangle buffer, walks the
 * level's renderable entities, and for each working smith adds camera-facing discs, tilted rings
 * and ribbons around an orb. The orb sinks from a crown point down to the smith's hands as work
 * progresses. TOTAL keeps per-entity state across frames so that progress can be measured. begin
 * must run before any geometry is added, and finish must run once afterwards to draw or discard
 * the buffer and restore render state.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.client;

import com.github.prinevo.wrathofpaimon.finish.client.FinishRenderBuffers;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class BlacksmithForgeFxClient {
    /**
     * Largest workTicks value seen for each smith UUID, used as the denominator for progress.
     * Entries are dropped when a smith stops working or is not rendered, and the map is emptied
     * while no level is loaded.
     */
    private static final Map<java.util.UUID, Integer> TOTAL = new HashMap<>();

    /**
     * Colours are 0xRRGGBB with no alpha; vertex splits them into channels and takes alpha as a
     * separate float.
     */
    private static final int GOLD = 0xFFD676;
    private static final int PALE = 0xFFF7D7;
    private static final int ROSE = 0xFF6E98;
    private static final int WHITE = 0xFFFFFF;
    private static final int CYAN = 0x9CF8FF;

    private BlacksmithForgeFxClient() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Filtering to a single stage means the geometry is emitted once per frame, not once per
        // stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        // Clearing here keeps totals from one level from carrying over into the next.
        if (mc.level == null) {
            TOTAL.clear();
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();

        // begin runs before any smith is checked, so render state changes even on frames that draw
        // nothing; finish always restores it.
        BufferBuilder b = begin();
        // Records whether any vertex was added, which finish uses to choose between drawing and
        // discarding.
        boolean wrote = false;
        Set<java.util.UUID> active = new HashSet<>();

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof CastleBlacksmithEntity smith)) continue;

            int remaining = smith.workTicks();
            if (remaining <= 0) continue;

            active.add(smith.getUUID());
            // The total only grows. For example, first seen at 200 remaining gives total 200; at
            // 150 remaining the total stays 200 and raw = 1 - 150/200 = 0.25. A smith first seen
            // mid-work starts at progress 0.
            int total = Math.max(remaining, TOTAL.getOrDefault(smith.getUUID(), remaining));
            TOTAL.put(smith.getUUID(), total);

            float raw = 1.0F - (float) remaining / Math.max(1, total);
            float progress = smooth(raw);

            // Pitch 0 keeps forward horizontal, so the hands point sits 0.60 ahead of the smith
            // along its yaw.
            Vec3 forward = Vec3.directionFromRotation(0.0F, smith.getYRot());
            Vec3 hands = smith.position().add(forward.scale(0.60D)).add(0.0D, 2.12D, 0.0D);
            Vec3 crown = hands.add(0.0D, 5.0D, 0.0D);
            // At progress 0 the orb sits 4.85 above the hands, just under the crown at 5.0; at
            // progress 1 it reaches the hands.
            Vec3 orb = hands.add(0.0D, (1.0D - progress) * 4.85D, 0.0D);

            // Smiths whose orb is more than 160 blocks away are skipped; comparing squared
            // distances avoids a square root.
            if (camera.distanceToSqr(orb) > 160.0D * 160.0D) continue;

            // Adding the partial tick keeps the animation smooth between game ticks.
            float time = (smith.tickCount + mc.getTimer().getGameTimeDeltaPartialTick(false)) * 0.12F;
            // pulse swings between 0.82 and 1.00 and scales every disc radius together.
            float pulse = 0.91F + 0.09F * Mth.sin(time * 3.15F);
            // gather rises from 0.74 to 1.0 with progress and only brightens the outer three
            // halos; the inner three discs keep fixed alpha.
            float gather = 0.74F + 0.26F * progress;

            wrote |= billboardDisc(b, matrix, camera, orb, 1.48F * pulse, GOLD, 0.038F * gather, 38);
            wrote |= billboardDisc(b, matrix, camera, orb, 1.12F * pulse, ROSE, 0.052F * gather, 36);
            wrote |= billboardDisc(b, matrix, camera, orb, 0.82F * pulse, GOLD, 0.105F * gather, 34);
            wrote |= billboardDisc(b, matrix, camera, orb, 0.55F * pulse, GOLD, 0.270F,            32);
            wrote |= billboardDisc(b, matrix, camera, orb, 0.31F * pulse, PALE, 0.740F,            28);
            wrote |= billboardDisc(b, matrix, camera, orb, 0.145F * pulse, WHITE, 1.000F,          24);

            // Each ring lies in the plane spanned by its two axis vectors, and phase spins them at
            // different speeds and in alternating directions.
            wrote |= ring(b, matrix, camera, orb, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 0.86D, 0.022F, 48, time * 0.92D, GOLD, 0.760F);
            wrote |= ring(b, matrix, camera, orb, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.68D, 0.74D).normalize(), 0.66D, 0.016F, 44, -time * 1.31D, PALE, 0.900F);
            wrote |= ring(b, matrix, camera, orb, new Vec3(0.6D, 0.8D, 0.0D).normalize(), new Vec3(0.0D, 0.0D, 1.0D), 0.51D, 0.013F, 40, time * 1.77D, ROSE, 0.750F);
            wrote |= ring(b, matrix, camera, orb, new Vec3(0.71D, 0.0D, 0.71D).normalize(), new Vec3(-0.32D, 0.89D, 0.32D).normalize(), 0.39D, 0.011F, 36, -time * 2.08D, CYAN, 0.600F);
            wrote |= ring(b, matrix, camera, orb, new Vec3(0.34D, 0.93D, 0.12D).normalize(), new Vec3(-0.82D, 0.22D, 0.53D).normalize(), 0.27D, 0.008F, 30, time * 2.63D, WHITE, 0.460F);

            // Camera-facing basis built the same way as in billboardDisc, including the fallbacks
            // for a camera at the orb or straight above or below it.
            Vec3 view = camera.subtract(orb);
            if (view.lengthSqr() < 1.0E-8D) view = new Vec3(0.0D, 0.0D, 1.0D);
            view = view.normalize();
            Vec3 right = view.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (right.lengthSqr() < 1.0E-8D) right = new Vec3(1.0D, 0.0D, 0.0D);
            right = right.normalize();
            Vec3 up = right.cross(view).normalize();

            // Sixteen rays at 22.5° steps rotate slowly in the view plane. For example, i=0 gets
            // length 1.05 and WHITE (the i%4 test wins), i=3 gets 1.05 and PALE, and i=2 gets 0.72
            // and GOLD. Length breathes by ±12%.
            for (int i = 0; i < 16; i++) {
                double a = time * 0.14D + i * Math.PI / 8.0D;
                Vec3 dir = right.scale(Math.cos(a)).add(up.scale(Math.sin(a))).normalize();
                double baseLen = i % 3 == 0 ? 1.05D : i % 2 == 0 ? 0.72D : 0.48D;
                double len = baseLen * (0.88D + 0.12D * Math.sin(time * 2.2D + i));
                Vec3 end = orb.add(dir.scale(len));
                // Starting each ray 0.09 out from the centre keeps its opaque end off the white
                // core.
                wrote |= ribbon(b, matrix, camera, orb.add(dir.scale(0.09D)), end, i % 3 == 0 ? 0.020F : 0.010F, i % 4 == 0 ? WHITE : (i % 3 == 0 ? PALE : GOLD), i % 3 == 0 ? 0.330F : 0.170F);
            }

            // Two cross streaks in the screen plane: a wider horizontal one and a shorter vertical
            // one.
            wrote |= ribbon(b, matrix, camera, orb.subtract(right.scale(1.35D)), orb.add(right.scale(1.35D)), 0.010F, PALE, 0.260F);
            wrote |= ribbon(b, matrix, camera, orb.subtract(up.scale(0.92D)), orb.add(up.scale(0.92D)), 0.008F, WHITE, 0.210F);

            // Sixteen sparks circle in the world's horizontal plane while bobbing vertically.
            // Their radius cycles 0.34, 0.40, 0.46, 0.52 by i%4, and each has a slightly different
            // angular speed, so they drift apart over time.
            for (int i = 0; i < 16; i++) {
                double a = time * (0.73D + i * 0.019D) + i * Math.PI * 2.0D / 16.0D;
                double rr = 0.34D + 0.18D * (i % 4 / 3.0D);
                Vec3 p = orb.add(Math.cos(a) * rr, Math.sin(a * 1.8D) * 0.20D, Math.sin(a) * rr);
                // The i%5 test comes first, so i=0 is ROSE rather than CYAN.
                int c = i % 5 == 0 ? ROSE : (i % 4 == 0 ? CYAN : PALE);
                wrote |= billboardDisc(b, matrix, camera, p, 0.030F + (i % 3) * 0.009F, c, 0.760F, 10);
            }

            // Eight white motes at radius 0.25 circle in the opposite direction to the sparks.
            for (int i = 0; i < 8; i++) {
                double a = -time * 1.42D + i * Math.PI / 4.0D;
                Vec3 p = orb.add(Math.cos(a) * 0.25D, Math.sin(a * 2.0D) * 0.10D, Math.sin(a) * 0.25D);
                wrote |= billboardDisc(b, matrix, camera, p, 0.022F, WHITE, 0.860F, 8);
            }

            // The beam from crown to orb shows until the orb nearly arrives. Its alpha falls from
            // 0.215 at progress 0 toward 0.055, and the thin inner streak is 2.4 times brighter.
            if (progress < 0.995F) {
                float fade = (0.16F * (1.0F - progress)) + 0.055F;
                wrote |= ribbon(b, matrix, camera, crown, orb, 0.030F, GOLD, fade);
                wrote |= ribbon(b, matrix, camera, crown, orb, 0.010F, PALE, fade * 2.4F);

                for (int i = 0; i < 8; i++) {
                    // Eight beads are spread evenly from the crown (t=0) to the orb (t=1), each
                    // wobbling on a 0.09 circle.
                    double t = i / 7.0D;
                    double a = time * 1.20D + i * 1.65D;
                    Vec3 p = crown.lerp(orb, t).add(Math.cos(a) * 0.09D, 0.0D, Math.sin(a) * 0.09D);
                    wrote |= billboardDisc(b, matrix, camera, p, 0.018F, i % 2 == 0 ? GOLD : PALE, 0.520F, 8);
                }
            }

            if (progress > 0.90F) {
                // Maps the last tenth of progress onto 0..1. For example, progress 0.95 gives end
                // 0.5, so the outer flash has radius 0.71 and alpha 0.15, and the rings widen
                // while fading.
                float end = (progress - 0.90F) / 0.10F;
                wrote |= billboardDisc(b, matrix, camera, hands, 0.38F + 0.66F * end, GOLD, 0.080F + 0.140F * end, 32);
                wrote |= billboardDisc(b, matrix, camera, hands, 0.22F + 0.32F * end, WHITE, 0.180F + 0.280F * end, 28);
                wrote |= ring(b, matrix, camera, hands, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 0.46D + 0.34D * end, 0.018F, 40, -time * 2.20D, GOLD, 0.700F * (1.0F - end * 0.48F));
                wrote |= ring(b, matrix, camera, hands, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.72D, 0.69D).normalize(), 0.31D + 0.22D * end, 0.010F, 34, time * 2.90D, PALE, 0.580F * (1.0F - end * 0.42F));
            }
        }

        // Forgets smiths that were not drawn this frame, so a restarted job measures progress from
        // a fresh total.
        TOTAL.keySet().removeIf(id -> !active.contains(id));
        finish(b, wrote);
    }

    /**
     * Colour blends additively (source times alpha plus destination) while alpha blends normally.
     * Culling is off so winding does not matter. Depth testing stays on with writes off, so the
     * effect hides behind solid blocks without the glow layers hiding each other.
     */
    private static BufferBuilder begin() {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = FinishRenderBuffers.get("com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.client.BlacksmithForgeFxClient",
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        return b;
    }

    /**
     * The buffer is drawn only when something was written; otherwise it is handed back for
     * discarding. The state changes made in begin are then undone.
     */
    private static void finish(BufferBuilder b, boolean wrote) {
        if (wrote) BufferUploader.drawWithShader(b.buildOrThrow());
        else FinishRenderBuffers.discardEmptyOrUnused(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Triangle fan from the centre to the rim, with full alpha at the centre and zero at the rim,
     * so the disc fades outward; it always reports that it wrote geometry.
     */
    private static boolean billboardDisc(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 center, float radius, int color, float alpha, int segments) {
        Vec3 view = cam.subtract(center);
        if (view.lengthSqr() < 1.0E-8D) view = new Vec3(0.0D, 0.0D, 1.0D);
        view = view.normalize();
        Vec3 right = view.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // When the camera is straight above or below the centre, view is parallel to world up and
        // the cross product vanishes, so a fixed axis is used instead.
        if (right.lengthSqr() < 1.0E-8D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(view).normalize();

        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0D / segments;
            double a1 = (i + 1) * Math.PI * 2.0D / segments;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
            triGradient(b, m, cam, center, p0, p1, color, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * Flat band from radius-width to radius+width, with the inner edge clamped to 0.001, built
     * from two triangles per segment at uniform alpha. It is a circle only when ax and ay are
     * perpendicular unit vectors; otherwise it becomes an ellipse.
     */
    private static boolean ring(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 center, Vec3 ax, Vec3 ay, double radius, float width, int segments, double phase, int color, float alpha) {
        double inner = Math.max(0.001D, radius - width);
        double outer = radius + width;

        for (int i = 0; i < segments; i++) {
            double a0 = phase + i * Math.PI * 2.0D / segments;
            double a1 = phase + (i + 1) * Math.PI * 2.0D / segments;
            Vec3 d0 = ax.scale(Math.cos(a0)).add(ay.scale(Math.sin(a0)));
            Vec3 d1 = ax.scale(Math.cos(a1)).add(ay.scale(Math.sin(a1)));
            Vec3 o0 = center.add(d0.scale(outer));
            Vec3 o1 = center.add(d1.scale(outer));
            Vec3 i1 = center.add(d1.scale(inner));
            Vec3 i0 = center.add(d0.scale(inner));
            tri(b, m, cam, o0, o1, i1, color, alpha);
            tri(b, m, cam, o0, i1, i0, color, alpha);
        }
        return true;
    }

    /**
     * Quad from start to end, widened perpendicular to both the segment and the line to the
     * camera, so it faces the viewer. The start edge carries alpha and the end edge is zero, so it
     * fades along its length. It returns false for near-zero segments, the only case where any
     * helper writes nothing.
     */
    private static boolean ribbon(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 start, Vec3 end, float width, int color, float alpha) {
        Vec3 d = end.subtract(start);
        if (d.lengthSqr() < 1.0E-8D) return false;
        Vec3 view = cam.subtract(start.add(end).scale(0.5D));
        Vec3 side = d.cross(view);
        // This fallback covers a camera lying on the segment's line.
        if (side.lengthSqr() < 1.0E-8D) side = new Vec3(1.0D, 0.0D, 0.0D);
        else side = side.normalize();
        // width is a half-width, so the ribbon is twice as wide in total.
        side = side.scale(width);
        Vec3 startPlus = start.add(side);
        Vec3 startMinus = start.subtract(side);
        Vec3 endMinus = end.subtract(side);
        Vec3 endPlus = end.add(side);
        triGradient(b, m, cam, startPlus, startMinus, endMinus, color, alpha, alpha, 0.0F);
        triGradient(b, m, cam, startPlus, endMinus, endPlus, color, alpha, 0.0F, 0.0F);
        return true;
    }

    private static void tri(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 v0, Vec3 v1, Vec3 v2, int color, float alpha) {
        triGradient(b, m, cam, v0, v1, v2, color, alpha, alpha, alpha);
    }

    /**
     * Per-vertex alpha is interpolated across the triangle, which produces the gradients.
     */
    private static void triGradient(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 v0, Vec3 v1, Vec3 v2, int color, float alpha0, float alpha1, float alpha2) {
        vertex(b, m, cam, v0, color, alpha0);
        vertex(b, m, cam, v1, color, alpha1);
        vertex(b, m, cam, v2, color, alpha2);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p, int color, float alpha) {
        // Alpha is truncated and clamped to a byte; for example, 0.74 becomes 188. Positions are
        // made camera-relative before the pose matrix is applied.
        int alphaByte = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        b.addVertex(m, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alphaByte);
    }

    /**
     * Smoothstep 3t² - 2t³ eases both ends; for example, 0.25 becomes 0.15625.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
