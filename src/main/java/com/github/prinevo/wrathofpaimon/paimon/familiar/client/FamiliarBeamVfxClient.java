/*
 * Draws animated beam effects on the client, one per moth id carried by FamiliarNetwork.BeamFx
 * packets. accept() keeps a Beam per id in a shared map, removing it when a packet is inactive and
 * otherwise giving it new target endpoints. render() runs at the after-particles stage, drops
 * beams that have not been refreshed recently, and writes every remaining beam into a single
 * triangle buffer. Each Beam eases toward its latest endpoints and builds rings, crossed planes,
 * helix ribbons, motes and endpoint glows from small geometry helpers that emit camera-relative
 * vertices. begin() sets the blend and depth state that finish() restores, so the two calls must
 * bracket all drawing.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.finish.client.FinishRenderBuffers;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarNetwork;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client renderer for {@link FamiliarNetwork.BeamFx}.
 */
@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class FamiliarBeamVfxClient {
    private static final int VIOLET = 0xA72A66;
    private static final int MAGENTA = 0xF04472;
    private static final int SOUL = 0xFFDCEB;
    /**
     * Matches the end of the fade in Beam.render: fading starts 70 ms after lastSeen and lasts 210
     * ms, so live reaches 0 at 280 ms, just as the beam is pruned.
     */
    private static final long STALE_MS = 280L;

    /**
     * Keyed by moth id, with insertion order setting the draw order. Entries are added or
     * refreshed only by accept() and pruned only by render() or by inactive packets.
     */
    private static final Map<Integer, Beam> BEAMS = new LinkedHashMap<>();

    private FamiliarBeamVfxClient() {}

    /**
     * An inactive packet removes the beam at once, with no fade. A new beam starts with its from
     * and target endpoints equal, so it appears without easing.
     */
    public static void accept(FamiliarNetwork.BeamFx packet) {
        if (!packet.active()) {
            BEAMS.remove(packet.mothId());
            return;
        }
        long now = Util.getMillis();
        Vec3 start = new Vec3(packet.sx(), packet.sy(), packet.sz());
        Vec3 end = new Vec3(packet.ex(), packet.ey(), packet.ez());
        Beam beam = BEAMS.get(packet.mothId());
        if (beam == null) {
            BEAMS.put(packet.mothId(), new Beam(start, end, packet.seed(), now));
        } else {
            beam.refresh(start, end, packet.seed(), now);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Returns before any render state is touched, so idle frames cost nothing.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BEAMS.isEmpty()) return;

        long now = Util.getMillis();
        // Pruning happens before drawing. Because lastSeen advances only in accept(), a beam whose
        // packets stop disappears STALE_MS later.
        BEAMS.entrySet().removeIf(e -> now - e.getValue().lastSeen > STALE_MS);
        if (BEAMS.isEmpty()) return;

        Vec3 camera = event.getCamera().getPosition();
        // vertex() subtracts the camera position itself, so this pose is used for camera-relative
        // coordinates.
        Matrix4f matrix = event.getPoseStack().last().pose();
        BufferBuilder b = begin();
        boolean wrote = false;
        // The non-short-circuit |= makes every beam render even after one has written. The
        // combined flag tells finish() whether anything exists to upload.
        for (Beam beam : BEAMS.values()) wrote |= beam.render(b, matrix, camera, now);
        finish(b, wrote);
    }

    private static final class Beam {
        private Vec3 fromStart;
        private Vec3 fromEnd;
        private Vec3 targetStart;
        private Vec3 targetEnd;
        private long interpolationStart;
        private long lastSeen;
        private int seed;

        private Beam(Vec3 start, Vec3 end, int seed, long now) {
            this.targetStart = start;
            this.fromStart = start;
            this.targetEnd = end;
            this.fromEnd = end;
            this.lastSeen = now;
            this.interpolationStart = now;
            this.seed = seed;
        }

        /**
         * Restarts easing from the currently eased position rather than the old target, so a
         * packet arriving mid-ease continues smoothly instead of jumping.
         */
        private void refresh(Vec3 start, Vec3 end, int seed, long now) {
            Sample sample = sample(now);
            this.fromStart = sample.start;
            this.fromEnd = sample.end;
            this.targetStart = start;
            this.targetEnd = end;
            this.interpolationStart = now;
            this.lastSeen = now;
            this.seed = seed;
        }

        /** Eases from the previously drawn endpoints toward the latest packet over 90 ms. */
        private Sample sample(long now) {
            // Example: 45 ms after a refresh, t = smooth(0.5) = 0.5, giving the midpoint between
            // the old and new endpoints.
            float t = FamiliarBeamVfxClient.smooth(Mth.clamp((now - interpolationStart) / 90.0F, 0.0F, 1.0F));
            return new Sample(fromStart.lerp(targetStart, t), fromEnd.lerp(targetEnd, t));
        }

        private boolean render(BufferBuilder b, Matrix4f m, Vec3 camera, long now) {
            Sample sample = sample(now);
            Vec3 start = sample.start;
            Vec3 end = sample.end;
            Vec3 delta = end.subtract(start);
            // A zero-length beam is skipped because normalize() below could not produce a
            // direction.
            if (delta.lengthSqr() < 1.0e-8) return false;
            Vec3 dir = delta.normalize();
            Vec3 side = safeSide(dir);
            // side is perpendicular to dir, so side, up and dir form an orthonormal frame that
            // every layer below uses for its circular offsets.
            Vec3 up = dir.cross(side).normalize();
            float time = now * 0.001F;
            // Fades out once packets stop arriving.
            float live = 1.0F - FamiliarBeamVfxClient.smooth(Mth.clamp((now - lastSeen - 70L) / 210.0F, 0.0F, 1.0F));
            // Example: 175 ms after the last packet, (175 - 70) / 210 = 0.5 and smooth gives 0.5,
            // so live = 0.5. From 280 ms onward live is 0 and the beam is skipped.
            if (live <= 0.001F) return false;
            boolean wrote = false;

            // --- Muzzle rings, set slightly behind the beam start ---
            Vec3 muzzle = start.subtract(dir.scale(0.22));
            // Five rings shrink in radius from 1.08 to 0.60 and in alpha factor from 0.35 to 0.21.
            // Even-numbered rings spin one way and odd-numbered rings the other, each one step
            // further along dir.
            for (int i = 0; i < 5; i++) {
                double radius = 1.08 - i * 0.12;
                double spin = time * (0.8 + i * 0.23) * (i % 2 == 0 ? 1.0 : -1.0);
                wrote |= ring(b, m, camera, muzzle.add(dir.scale(i * 0.025)), side, up, radius, 0.018F, 34, spin, i == 0 ? MAGENTA : VIOLET, live * (0.35F - i * 0.035F));
            }

            // --- Beam body: crossed planes from outer glow to bright core ---
            for (int i = 0; i < 5; i++) {
                // The five planes are 36° apart and turn slowly. Each angle carries four nested
                // widths, from a wide, faint outer glow to a narrow core at full live alpha.
                double angle = i * Math.PI / 5.0 + time * 0.1;
                Vec3 axis = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle))).normalize();
                wrote |= plane(b, m, camera, start, end, axis, 1.16F, VIOLET, live * 0.052F);
                wrote |= plane(b, m, camera, start, end, axis, 0.63F, MAGENTA, live * 0.18F);
                wrote |= plane(b, m, camera, start, end, axis, 0.22F, SOUL, live * 0.84F);
                wrote |= plane(b, m, camera, start, end, axis, 0.065F, SOUL, live);
            }

            // --- Collars spaced along the beam ---
            double length = start.distanceTo(end);
            // One collar per 5 units of length, clamped to 4..9. Example: length 12 gives 2,
            // raised to 4; length 30 gives 6; length 60 gives 12, capped at 9.
            int collars = Math.max(4, Math.min(9, (int) (length / 5.0)));
            for (int i = 0; i < collars; i++) {
                // Hashing seed with a per-collar salt keeps each collar's size and speed stable
                // from frame to frame until a packet changes the seed.
                float h = hash(seed, 700 + i * 31);
                // The 0.35 offset keeps collars away from the start. With 4 collars they sit at
                // 0.0875, 0.3375, 0.5875 and 0.8375 of the length.
                double u = (i + 0.35) / collars;
                Vec3 center = start.add(dir.scale(length * u));
                double radius = 0.72 + h * 0.24 + Math.sin(time * 4.0 + i) * 0.05;
                wrote |= ring(b, m, camera, center, side, up, radius, 0.012F, 24, time * (1.5 + h) * (i % 2 == 0 ? 1 : -1), i % 3 == 0 ? MAGENTA : SOUL, live * (0.34F + h * 0.18F));
            }

            // --- Two counter-rotating helix ribbons ---
            for (int lane = 0; lane < 2; lane++) {
                Vec3 previous = null;
                // Each lane has 23 points and therefore 22 segments making 3.2 turns. The lanes
                // start half a turn apart and twist in opposite directions.
                for (int i = 0; i <= 22; i++) {
                    double u = i / 22.0;
                    Vec3 center = start.lerp(end, u);
                    double angle = lane * Math.PI + u * Math.PI * 2.0 * 3.2 * (lane == 0 ? 1 : -1) + time * (2.0 + lane * 0.35);
                    // The radius bulges from 0.54 at both ends to 0.70 at the middle of the beam.
                    double radius = 0.54 + Math.sin(u * Math.PI) * 0.16;
                    Vec3 p = center.add(side.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
                    // Each segment narrows from width 0.028 to 0.01 and fades from 0.55 to 0.12 of
                    // live, which gives the ribbon a banded look.
                    if (previous != null) wrote |= ribbon(b, m, camera, previous, p, 0.028F, 0.01F, lane == 0 ? MAGENTA : VIOLET, live * 0.55F, live * 0.12F);
                    previous = p;
                }
            }

            // --- Motes drifting along the beam ---
            for (int i = 0; i < 24; i++) {
                float h0 = hash(seed, 1300 + i * 17);
                float h1 = hash(seed, 1400 + i * 23);
                float h2 = hash(seed, 1500 + i * 29);
                // h0 lies in [0,1) and the modulo wraps, so each mote travels start to end and
                // then restarts at the start. Its speed ranges from 0.18 to 0.38 beam lengths per
                // second.
                double u = (h0 + time * (0.18 + h1 * 0.2)) % 1.0;
                Vec3 center = start.lerp(end, u);
                double angle = h1 * Math.PI * 2.0 + time * (1.1 + h2);
                double radius = 0.28 + h2 * 0.58;
                Vec3 p = center.add(side.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
                // Every fifth mote uses SOUL; of the rest, even indices use MAGENTA and odd
                // indices use VIOLET.
                wrote |= orb(b, m, camera, p, 0.025F + h2 * 0.042F, i % 5 == 0 ? SOUL : i % 2 == 0 ? MAGENTA : VIOLET, live * (0.35F + h0 * 0.55F));
            }

            // --- Glows at both endpoints ---
            wrote |= orb(b, m, camera, start, 0.46F, MAGENTA, live * 0.28F);
            // Each endpoint gets a large dim orb under a small bright one, which gives it a soft
            // halo around a hot centre.
            wrote |= orb(b, m, camera, start, 0.18F, SOUL, live);
            wrote |= orb(b, m, camera, end, 0.66F, VIOLET, live * 0.2F);
            wrote |= orb(b, m, camera, end, 0.22F, SOUL, live * 0.88F);
            return wrote;
        }
    }

    /**
     * Color blends additively while the alpha channel keeps normal over-blending. Depth is tested
     * but not written, so translucent layers never hide each other. Culling is off so that
     * triangles show from either side.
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
        return FinishRenderBuffers.get(
            FamiliarBeamVfxClient.class.getName(),
            VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.POSITION_COLOR
        );
    }

    /**
     * buildOrThrow is reached only when at least one vertex was added; otherwise the buffer is
     * handed back to be discarded. The state set in begin() is then reset.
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
     * Builds a quad from start to end, offset ±width along axis, as two triangles.
     */
    private static boolean plane(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 start, Vec3 end, Vec3 axis, float width, int color, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 off = axis.normalize().scale(width);
        Vec3 a = start.subtract(off), c = end.add(off), d = end.subtract(off), vb = start.add(off);
        tri(b, m, camera, a, vb, c, color, alpha);
        tri(b, m, camera, a, c, d, color, alpha);
        return true;
    }

    /**
     * Each segment covers 0.84 of its angular step, leaving gaps. With 34 segments, each step is
     * about 10.6° and each drawn arc about 8.9°. The inner radius is clamped at 0.
     */
    private static boolean ring(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, float width, int segments, double spin, int color, float alpha) {
        if (alpha <= 0.001F) return false;
        double inner = Math.max(0.0, radius - width), outer = radius + width;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments + spin;
            double a1 = (i + 0.84) * Math.PI * 2.0 / segments + spin;
            Vec3 d0 = axisA.scale(Math.cos(a0)).add(axisB.scale(Math.sin(a0)));
            Vec3 d1 = axisA.scale(Math.cos(a1)).add(axisB.scale(Math.sin(a1)));
            Vec3 o0 = center.add(d0.scale(outer)), o1 = center.add(d1.scale(outer));
            Vec3 i1 = center.add(d1.scale(inner)), i0 = center.add(d0.scale(inner));
            tri(b, m, camera, o0, o1, i1, color, alpha);
            tri(b, m, camera, o0, i1, i0, color, alpha);
        }
        return true;
    }

    /**
     * The side vector is perpendicular to both the segment and the view, so the strip faces the
     * camera. It falls back to safeSide when the camera lies along the segment.
     */
    private static boolean ribbon(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 start, Vec3 end, float w0, float w1, int color, float a0, float a1) {
        Vec3 d = end.subtract(start); if (d.lengthSqr() < 1.0e-8) return false; Vec3 view = camera.subtract(start.add(end).scale(0.5)); Vec3 s = d.cross(view); if (s.lengthSqr() < 1.0e-8) s = safeSide(d.normalize()); else s = s.normalize();
        Vec3 p0 = start.add(s.scale(w0)), p1 = start.subtract(s.scale(w0)), p2 = end.subtract(s.scale(w1)), p3 = end.add(s.scale(w1));
        triGradient(b, m, camera, p0, p1, p2, color, a0, a0, a1); triGradient(b, m, camera, p0, p2, p3, color, a0, a1, a1); return true;
    }

    /**
     * Draws a camera-facing disc as a 10-triangle fan whose alpha falls from full at the centre to
     * 0 at the rim. Fallback axes cover a camera at the centre or looking straight up or down.
     */
    private static boolean orb(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 center, float size, int color, float alpha) {
        if (alpha <= 0.001F) return false; Vec3 view = camera.subtract(center); if (view.lengthSqr() < 1.0e-8) view = new Vec3(0,0,1); view = view.normalize(); Vec3 right = view.cross(new Vec3(0,1,0)); if (right.lengthSqr() < 1.0e-8) right = new Vec3(1,0,0); right = right.normalize(); Vec3 up = right.cross(view).normalize();
        for (int i = 0; i < 10; i++) { double a0 = i * Math.PI * 2.0 / 10.0, a1 = (i + 1) * Math.PI * 2.0 / 10.0; Vec3 p0 = center.add(right.scale(Math.cos(a0) * size)).add(up.scale(Math.sin(a0) * size)), p1 = center.add(right.scale(Math.cos(a1) * size)).add(up.scale(Math.sin(a1) * size)); triGradient(b, m, camera, center, p0, p1, color, alpha, 0, 0); }
        return true;
    }

    /**
     * Uses the cross product with world Y, falls back to X when dir is vertical, and returns a
     * unit X vector if both fail.
     */
    private static Vec3 safeSide(Vec3 dir) { Vec3 side = dir.cross(new Vec3(0, 1, 0)); if (side.lengthSqr() < 1.0e-8) side = dir.cross(new Vec3(1, 0, 0)); return side.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : side.normalize(); }
    private static void tri(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 a, Vec3 vb, Vec3 c, int color, float alpha) { triGradient(b, m, camera, a, vb, c, color, alpha, alpha, alpha); }
    private static void triGradient(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 a, Vec3 vb, Vec3 c, int color, float aa, float ab, float ac) { vertex(b,m,camera,a,color,aa); vertex(b,m,camera,vb,color,ab); vertex(b,m,camera,c,color,ac); }
    /**
     * Alpha is scaled to 0..255 and clamped. The color is read as packed 0xRRGGBB.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 p, int color, float alpha) { int a = Mth.clamp((int) (alpha * 255.0F), 0, 255); b.addVertex(m, (float)(p.x - camera.x), (float)(p.y - camera.y), (float)(p.z - camera.z)).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, a); }

    /**
     * Smoothstep with zero slope at both ends. Example: 0.25 maps to 0.15625.
     */
    private static float smooth(float v) {
        v = Mth.clamp(v, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Mixes seed and salt with shifts and multiplies, then divides the low 24 bits by 2^24, giving
     * a value in [0, 1).
     */
    private static float hash(long seed, int salt) { long x = seed + salt * -7046029254386353131L; x ^= x >>> 30; x *= -4658895280553007687L; x ^= x >>> 27; x *= -7723592293110705685L; x ^= x >>> 31; return (x & 0xFFFFFFL) / (float) 0x1000000L; }
    private record Sample(Vec3 start, Vec3 end) {}
}
