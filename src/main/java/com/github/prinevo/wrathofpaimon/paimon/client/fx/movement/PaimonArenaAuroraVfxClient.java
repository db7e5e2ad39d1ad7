/*
 * Draws a client-side aurora above each arena where a fighting PaimonEntity is rendered: drifting
 * arched ribbons, a ring of thin pillars, and two sky rings joined by spokes. tick scans rendered
 * entities and keeps one Arena per boss UUID in the shared ARENAS map, holding its center, phase
 * flag and a miss count. render runs only on the after-particles stage, sets additive blending,
 * and batches every arena within range into one triangle buffer through draw. draw builds its
 * shapes from ribbon, pillar and ringPlane, which all reduce to two-triangle quads.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.movement;

import com.github.prinevo.wrathofpaimon.finish.client.FinishRenderBuffers;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class PaimonArenaAuroraVfxClient {
    /**
     * Shared between tick and render; because it is a HashMap, the size cap in tick removes
     * whichever key iterates first, not the oldest arena.
     */
    private static final Map<UUID, Arena> ARENAS = new HashMap<>();
    private static final int BLACK_RED = 0x170209;
    private static final int DEEP_RED = 0x610613;
    private static final int CRIMSON = 0xD41031;
    private static final int RED = 0xFF3150;
    private static final int GOLD = 0xFFC348;
    private static final int HOT_GOLD = 0xFFE58B;
    private static final int WHITE = 0xFFF8DC;
    private static final int MAGENTA = 0xFF36D7;
    private static final int CYAN = 0x43E9FF;
    private static final int VIOLET = 0x9849FF;

    private PaimonArenaAuroraVfxClient() {}

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every arena is dropped so none survives into the next world.
        if (mc.level == null) { clear(); return; }
        Set<UUID> seen = new HashSet<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            // Only bosses that report fighting refresh an arena; a boss that stops fighting is
            // counted as unseen until it expires.
            if (!(e instanceof PaimonEntity boss) || !boss.state().fighting()) continue;
            UUID id = boss.getUUID();
            seen.add(id);
            // The seed is built by XOR of the two UUID halves and fixed for the arena's life, so
            // each boss keeps the same ribbon layout from frame to frame.
            Arena arena = ARENAS.computeIfAbsent(id, ignored -> new Arena(boss.arenaCenter(), id.getMostSignificantBits() ^ id.getLeastSignificantBits()));
            arena.anchor = boss.arenaCenter();
            arena.phaseTwo = boss.secondPhase();
            arena.unseen = 0;
        }
        // An arena is removed on its 31st consecutive miss, since unseen starts at 0 and the limit
        // is unseen > 30; afterwards at most three arenas are kept.
        for (var e : ARENAS.entrySet()) if (!seen.contains(e.getKey())) e.getValue().unseen++;
        ARENAS.entrySet().removeIf(e -> e.getValue().unseen > 30);
        while (ARENAS.size() > 3) ARENAS.remove(ARENAS.keySet().iterator().next());
    }

    public static void render(RenderLevelStageEvent event) {
        // Returning before any state change keeps GL state untouched when there is nothing to
        // draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ARENAS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Adding the partial tick keeps motion smooth between ticks; the 0.045 scale turns 100
        // game ticks into 4.5 animation units.
        double time = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.045d;
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // The depth test stays on so terrain hides the effect, but depth writes are off so
        // overlapping translucent layers don't hide each other.
        RenderSystem.depthMask(false);
        // With SRC_ALPHA and ONE the colors add up, so overlaps brighten instead of darkening.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // All arenas share one TRIANGLES batch with position and color only, matching the
        // position-color shader set above.
        BufferBuilder b = FinishRenderBuffers.get("com.github.prinevo.wrathofpaimon.paimon.client.fx.movement.PaimonArenaAuroraVfxClient",
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        for (Arena arena : ARENAS.values()) {
            // Arenas more than 260 blocks from the camera are skipped; comparing squared distances
            // avoids a square root.
            if (camera.distanceToSqr(arena.anchor) > 260d * 260d) continue;
            draw(b, matrix, camera, arena, time);
        }
        MeshData batch = b.build();
        // build returns null when no vertices were added, for example when every arena is out of
        // range; the state restore below still runs.
        if (batch != null) BufferUploader.drawWithShader(batch);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Emits three layers per arena: arched ribbons, pillars on the floor ring, and a sky crown of
     * two rings and spokes. Phase two adds more ribbons and pillars and raises their brightness.
     */
    private static void draw(BufferBuilder b, Matrix4f m, Vec3 camera, Arena arena, double time) {
        Vec3 c = arena.anchor;
        boolean p2 = arena.phaseTwo;
        int ribbons = p2 ? 28 : 20;
        for (int r = 0; r < ribbons; r++) {
            // Distinct index strides give each ribbon three stable pseudo-random values in [0, 1].
            double h0 = hash(arena.seed, 100 + r * 5);
            double h1 = hash(arena.seed, 200 + r * 7);
            double h2 = hash(arena.seed, 300 + r * 11);
            // Even-indexed ribbons drift one way and odd ones the other, at 0.010 to 0.022 radians
            // per animation unit.
            double baseA = h0 * Math.PI * 2 + time * (0.010 + h2 * 0.012) * ((r % 2 == 0) ? 1 : -1);
            // The radius spans 27 to 72, the base height 15 to 28 above the anchor, and the arch
            // adds 16 to 38 more.
            double baseR = 27 + h1 * 45;
            double floor = 15 + h2 * 13;
            double arch = 16 + h1 * 22;
            Vec3 prev = null;
            // 28 segments means 29 points; the first point only seeds prev.
            int segs = 28;
            for (int i = 0; i <= segs; i++) {
                double f = i / (double) segs;
                // The ribbon spans 1.1 to 2.05 radians centred on baseA, plus a ±0.16 wobble. With
                // h0 = 0, f = 0 sits at baseA − 0.55 and f = 1 at baseA + 0.55, before the wobble.
                double a = baseA + (f - .5d) * (1.1d + h0 * 0.95d) + Math.sin(f * Math.PI * 2 + time * 0.6d + r) * 0.16d;
                double rad = baseR + Math.sin(f * Math.PI + time * 0.28d + r) * (2.0d + h2 * 3.0d);
                // sin(f·π) is 0 at both ends and 1 at f = 0.5, so the ribbon peaks at floor + arch
                // in its middle.
                double y = floor + Math.sin(f * Math.PI) * arch + Math.sin(f * Math.PI * 4 + time * 0.85d + r) * 1.1d;
                Vec3 p = c.add(Math.cos(a) * rad, y, Math.sin(a) * rad);
                if (prev != null) {
                    // Earlier tests win. In phase two r = 21 gives cyan and r = 15 gives magenta;
                    // in phase one r = 0 gives gold.
                    int col = p2 && r % 7 == 0 ? CYAN : p2 && r % 5 == 0 ? MAGENTA : r % 3 == 0 ? GOLD : CRIMSON;
                    float alpha = p2 ? 0.15f : 0.095f;
                    ribbon(b, m, camera, prev, p, p2 ? 0.25d : 0.18d, col, alpha);
                    // A thin bright core is lifted 0.04 so it lies over the wide band at 62% of
                    // its alpha.
                    ribbon(b, m, camera, prev.add(0d, 0.04d, 0d), p.add(0d, 0.04d, 0d), 0.035d, r % 4 == 0 ? WHITE : HOT_GOLD, alpha * 0.62f);
                }
                prev = p;
            }
        }
        int towers = p2 ? 30 : 22;
        for (int i = 0; i < towers; i++) {
            double a = (i * Math.PI * 2 / towers) + time * 0.004d;
            // The radius cycles through 67, 72 and 77 by index.
            double rad = 67d + (i % 3) * 5d;
            Vec3 floor = c.add(Math.cos(a) * rad, 0.1d, Math.sin(a) * rad);
            // Heights step 16, 20, 24, 28, 32 by index, plus 11 in phase two.
            double height = 16d + (i % 5) * 4d + (p2 ? 11d : 0d);
            pillar(b, m, camera, floor, height, 0.085d, BLACK_RED, 0.24f);
            // A thinner bright pillar 1.6 taller is drawn over the dark one.
            pillar(b, m, camera, floor, height + 1.6d, 0.026d, p2 && i % 6 == 0 ? CYAN : i % 4 == 0 ? WHITE : GOLD, p2 ? 0.42f : 0.30f);
        }
        Vec3 sky = c.add(0d, p2 ? 48d : 39d, 0d);
        ringPlane(b, m, camera, sky, new Vec3(1, 0, 0), new Vec3(0, 0, 1), p2 ? 31d : 25d, 0.13d, 36, GOLD, p2 ? 0.32f : 0.21f);
        ringPlane(b, m, camera, sky.add(0, 2.2d, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), p2 ? 21d : 16d, 0.055d, 32, p2 ? MAGENTA : CRIMSON, p2 ? 0.27f : 0.16f);
        // Twelve spokes turn opposite to the ribbons' shared time term, running from radius 11 to
        // the outer ring; their outer ends are raised by 0, 1.8 or 3.6.
        for (int i = 0; i < 12; i++) {
            double a = (i * Math.PI * 2 / 12) - time * 0.011d;
            Vec3 inner = sky.add(Math.cos(a) * 11d, 0d, Math.sin(a) * 11d);
            Vec3 outer = sky.add(Math.cos(a) * (p2 ? 31d : 25d), (i % 3) * 1.8d, Math.sin(a) * (p2 ? 31d : 25d));
            ribbon(b, m, camera, inner, outer, 0.045d, i % 3 == 0 ? WHITE : i % 2 == 0 ? GOLD : RED, p2 ? 0.30f : 0.20f);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 p, int rgb, float alpha) {
        // Clamps alpha to a 0–255 byte, even for inputs above 1.
        int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
        // Subtracting the camera before the float cast keeps precision at large world coordinates.
        b.addVertex(m, (float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a);
    }

    /**
     * TRIANGLES mode consumes vertices in threes, so each call emits exactly one triangle of one
     * color.
     */
    private static void triangle(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 a, Vec3 c, Vec3 d, int rgb, float alpha) {
        vertex(b, m, camera, a, rgb, alpha); vertex(b, m, camera, c, rgb, alpha); vertex(b, m, camera, d, rgb, alpha);
    }

    /**
     * Splits along the a–d diagonal, so corners must be passed in order around the edge.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 a, Vec3 c, Vec3 d, Vec3 e, int rgb, float alpha) {
        triangle(b, m, camera, a, c, d, rgb, alpha); triangle(b, m, camera, a, d, e, rgb, alpha);
    }

    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 from, Vec3 to, double width, int rgb, float alpha) {
        Vec3 axis = to.subtract(from);
        // Zero-length segments are skipped, since their cross product would be zero.
        if (axis.lengthSqr() < 1.0e-8d) return;
        // The cross product with the direction to the camera from the midpoint gives a sideways
        // vector, so the strip faces the viewer.
        Vec3 right = axis.cross(camera.subtract(from.add(to).scale(0.5d)));
        // This fallback is used when the camera lies on the segment's line; the next one covers
        // vertical segments.
        if (right.lengthSqr() < 1.0e-8d) right = new Vec3(-axis.z, 0, axis.x);
        if (right.lengthSqr() < 1.0e-8d) right = new Vec3(1, 0, 0);
        // width is the half-width, so the strip is 2·width wide.
        right = right.normalize().scale(width);
        quad(b, m, camera, from.subtract(right), from.add(right), to.add(right), to.subtract(right), rgb, alpha);
    }

    /**
     * Draws a flat annulus in the plane spanned by u and w, from radius − width to radius + width.
     */
    private static void ringPlane(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 center, Vec3 u, Vec3 w, double radius, double width, int segments, int rgb, float alpha) {
        Vec3 uu = u.normalize(), ww = w.normalize();
        // The segment count is clamped to 8..36.
        int seg = Math.min(36, Math.max(8, segments));
        for (int i = 0; i < seg; i++) {
            double a = i * Math.PI * 2 / seg, z = (i + 1) * Math.PI * 2 / seg;
            Vec3 i0 = center.add(uu.scale(Math.cos(a) * (radius - width))).add(ww.scale(Math.sin(a) * (radius - width)));
            Vec3 o0 = center.add(uu.scale(Math.cos(a) * (radius + width))).add(ww.scale(Math.sin(a) * (radius + width)));
            Vec3 i1 = center.add(uu.scale(Math.cos(z) * (radius - width))).add(ww.scale(Math.sin(z) * (radius - width)));
            Vec3 o1 = center.add(uu.scale(Math.cos(z) * (radius + width))).add(ww.scale(Math.sin(z) * (radius + width)));
            quad(b, m, camera, i0, o0, o1, i1, rgb, alpha);
        }
    }

    /**
     * Two crossed vertical quads; with culling disabled the pillar shows from every horizontal
     * direction.
     */
    private static void pillar(BufferBuilder b, Matrix4f m, Vec3 camera, Vec3 floor, double height, double width, int rgb, float alpha) {
        Vec3 x = new Vec3(width, 0, 0), z = new Vec3(0, 0, width), top = floor.add(0, height, 0);
        quad(b, m, camera, floor.subtract(x), floor.add(x), top.add(x), top.subtract(x), rgb, alpha);
        quad(b, m, camera, floor.subtract(z), floor.add(z), top.add(z), top.subtract(z), rgb, alpha);
    }

    // Deterministic per-arena pseudo-random value in [0, 1].
    private static double hash(long seed, int index) {
        // Mixes the index into the seed, scrambles the bits with shift-xor and multiply steps,
        // then clears the sign bit before scaling.
        long x = seed ^ (index * -7046029254386353131L);
        x ^= (x >>> 33); x *= -49064778989728563L; x ^= (x >>> 33);
        return (x & Long.MAX_VALUE) / (double) Long.MAX_VALUE;
    }

    /**
     * tick rewrites anchor, phaseTwo and unseen; seed never changes.
     */
    private static final class Arena {
        private Vec3 anchor; private final long seed; private boolean phaseTwo; private int unseen;
        private Arena(Vec3 anchor, long seed) { this.anchor = anchor; this.seed = seed; }
    }

    public static void clear() { ARENAS.clear(); }
}
