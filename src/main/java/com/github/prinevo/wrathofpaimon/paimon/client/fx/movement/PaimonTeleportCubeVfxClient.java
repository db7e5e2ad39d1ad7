/*
 * Draws a client-side teleport effect for Paimon bosses. On each client tick, tick() compares
 * every rendered boss's position with the last one stored in TRACKS. A jump of 1.75 to 180 blocks
 * within two ticks while fighting is recorded as a Cast. At the AFTER_PARTICLES render stage,
 * renderCasts turns every live cast into one batch of additively blended triangles: fading rings
 * at both ends, 84 glowing cubes laid out by hitbox size that fly on an arc from the old position
 * to the new one, trails and a sweeping band. shouldHideModel reports whether a boss is inside
 * that flight window. A second list, EXTERNAL, is filled through externalTeleport and drawn only
 * through renderExternal.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.movement;

import com.github.prinevo.wrathofpaimon.finish.client.FinishRenderBuffers;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class PaimonTeleportCubeVfxClient {
    /**
     * Last seen position and tick for each boss UUID; entries for bosses missing from the rendered
     * entity list are dropped at the end of every tick.
     */
    private static final Map<UUID, Track> TRACKS = new HashMap<>();
    /**
     * Active teleport effects in creation order, so the front holds the oldest; tick,
     * shouldHideModel and render all read this list.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static final int FRAGMENTS = 84;
    /**
     * Animation length in ticks: drawCast's fade ends here, and renderCasts keeps drawing for one
     * more tick.
     */
    private static final float LIFE_TICKS = 16.0F;
    /**
     * Packed 0xRRGGBB colors, split into channels by vertex.
     */
    private static final int BLACK = 525834;
    private static final int CRIMSON = 14032693;
    private static final int RED_HOT = 16730706;
    private static final int GOLD = 16760133;
    private static final int WHITE = 16774100;
    private static final int HOT_GOLD = 16770971;

    private PaimonTeleportCubeVfxClient() {
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        tick();
    }

    @SubscribeEvent
    public static void renderEvent(RenderLevelStageEvent event) {
        // Only the after-particles stage draws, so the effect is emitted once per frame instead of
        // at every stage this event fires for.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        render(event);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, all tracks and casts are discarded so old effects cannot reappear
        // later.
        if (mc.level == null) {
            clear();
            return;
        }
        Set<UUID> seen = new HashSet<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof PaimonEntity boss) {
                UUID id = boss.getUUID();
                seen.add(id);
                Vec3 now = boss.position();
                // A new track starts uninitialized, so the first position seen for a boss never
                // counts as a jump.
                Track track = TRACKS.computeIfAbsent(id, ignored -> new Track(now, boss.tickCount));
                if (track.initialized) {
                    double jump = now.distanceTo(track.position);
                    // dt is at least 1, so a repeated or lower tick count still compares as a
                    // one-tick gap.
                    int dt = Math.max(1, boss.tickCount - track.tick);
                    // A large positional jump within a couple of ticks during a fight is treated as a teleport
                    if (boss.state().fighting() && dt <= 2 && jump >= 1.75D && jump <= 180.0D) {
                        // Multiplication binds before XOR, so tickCount is scaled by the constant
                        // before it is mixed with the UUID halves; each teleport gets its own seed
                        // and so its own fragment layout.
                        long seed = boss.getUUID().getMostSignificantBits() ^ boss.getUUID().getLeastSignificantBits() ^ boss.tickCount * 0x9E3779B97F4A7C15L;
                        CASTS.add(new Cast(id, track.position, now, boss.getBbWidth(), boss.getBbHeight(), boss.getYRot(), seed, Util.getMillis()));
                        while (CASTS.size() > 8) {
                            CASTS.removeFirst();
                        }
                    }
                }
                track.position = now;
                track.tick = boss.tickCount;
                track.initialized = true;
            }
        }
        TRACKS.keySet().removeIf(key -> !seen.contains(key));
        long nowMs = Util.getMillis();
        // Casts are removed once older than 18 ticks (900 ms), just after renderCasts stops
        // drawing them at 17.
        CASTS.removeIf(cast -> cast.age(nowMs) > 18.0F);
    }

    /**
     * True while any of this boss's casts is between 0.2 and 8.2 ticks old (10 ms to 410 ms), the
     * span in which the fragments leave the origin and fly. Casts in EXTERNAL are not checked.
     */
    public static boolean shouldHideModel(PaimonEntity boss) {
        long now = Util.getMillis();
        for (Cast cast : CASTS) {
            if (cast.owner.equals(boss.getUUID())) {
                float age = cast.age(now);
                if (age >= 0.2F && age < LIFE_TICKS - 7.8F) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void renderCasts(RenderLevelStageEvent event, List<Cast> casts) {
        if (casts.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        long now = Util.getMillis();
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // The source color is added weighted by its alpha. Depth testing without depth writes lets
        // terrain hide the effect without its overlapping faces hiding each other. Culling is off
        // so rings and ribbons show from both sides.
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // All casts share one TRIANGLES buffer holding position and color, so the whole list goes
        // out in a single draw.
        BufferBuilder buffer = FinishRenderBuffers.get(PaimonTeleportCubeVfxClient.class.getName(), VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        boolean wrote = false;
        for (Cast cast : casts) {
            float age = cast.age(now);
            // A cast is skipped once past LIFE_TICKS plus one tick, or when both endpoints are
            // over 420 blocks from the camera; comparing squared distances avoids a square root.
            if (age < 0.0F || age > LIFE_TICKS + 1.0F || (camera.distanceToSqr(cast.from) > 420.0D * 420.0D && camera.distanceToSqr(cast.to) > 420.0D * 420.0D)) {
                continue;
            }
            wrote |= drawCast(buffer, matrix, camera, cast, age);
        }
        // A buffer that received nothing is not built; it goes back through discardEmptyOrUnused
        // instead.
        if (wrote) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } else {
            FinishRenderBuffers.discardEmptyOrUnused(buffer);
        }
        // Restores depth writes, culling and default blending so later passes are unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Phase values overlap in ticks: dissolve runs 0 to 3.3, travel 1.8 to 9.0, reform 7 to 12 and
     * fade 12 to 16, each eased through smooth. At age 5.4, travel is smooth(0.5) = 0.5. Returns
     * whether any geometry was written.
     */
    private static boolean drawCast(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, Cast cast, float age) {
        float dissolve = smooth(Mth.clamp(age / 3.3F, 0.0F, 1.0F));
        float travel = smooth(Mth.clamp((age - 1.8F) / 7.2F, 0.0F, 1.0F));
        float reform = smooth(Mth.clamp((age - 7.0F) / 5.0F, 0.0F, 1.0F));
        float fade = 1.0F - smooth(Mth.clamp((age - 12.0F) / (LIFE_TICKS - 12.0F), 0.0F, 1.0F));
        Vec3 path = cast.to.subtract(cast.from);
        // A zero-length path falls back to +Z, so normalize never sees a zero vector.
        Vec3 forward = path.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : path.normalize();
        Vec3 side = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // A vertical path is parallel to up and makes the cross product zero, so side falls back
        // to +X.
        if (side.lengthSqr() < 1.0E-5D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();
        boolean wrote = false;
        // Origin rings grow by 0.58 and 0.42 blocks per tick while their alpha falls linearly to
        // zero at age 7.
        if (age < 7.0F) {
            float a = (1.0F - age / 7.0F) * 0.74F;
            wrote |= ring(buffer, matrix, camera, cast.from.add(0.0D, 0.08D, 0.0D), 0.80D + age * 0.58D, 0.055D, CRIMSON, a);
            wrote |= ring(buffer, matrix, camera, cast.from.add(0.0D, 0.11D, 0.0D), 0.45D + age * 0.42D, 0.028D, GOLD, a * 0.88F);
        }
        if (age > 5.0F) {
            float local = age - 5.0F;
            // Destination rings fade in over two ticks and shrink toward the target. The outer
            // radius reaches its floor of 0.6 at local 6, and the inner one reaches 0.5 near local
            // 5.9.
            float a = Mth.clamp(local / 2.0F, 0.0F, 1.0F) * fade;
            wrote |= ring(buffer, matrix, camera, cast.to.add(0.0D, 0.10D, 0.0D), 3.30D - Math.min(2.7D, local * 0.45D), 0.050D, GOLD, a * 0.85F);
            wrote |= ring(buffer, matrix, camera, cast.to.add(0.0D, 0.13D, 0.0D), 2.50D - Math.min(2.0D, local * 0.34D), 0.025D, HOT_GOLD, a * 0.42F);
        }
        for (int i = 0; i < FRAGMENTS; i++) {
            Vec3 local = silhouetteLocal(i, cast.width, cast.height, cast.seed);
            float h0 = hash(cast.seed, i * 17 + 11);
            float h1 = hash(cast.seed, i * 29 + 71);
            float h2 = hash(cast.seed, i * 43 + 109);
            Vec3 fromLocal = rotateYaw(local, cast.yaw);
            // Landing offsets turn by up to 9 degrees either way, chosen per fragment, so the
            // reformed layout differs slightly from the departing one.
            Vec3 toLocal = rotateYaw(local, cast.yaw + (h0 - 0.5F) * 18.0F);
            // Each fragment starts late by h0 * 0.16 of the travel phase but still arrives at
            // travel = 1, since (1 - 0.16) / 0.84 = 1. With h0 = 0.5, a fragment stays put until
            // travel reaches 0.08.
            float offsetTravel = smooth(Mth.clamp((travel - h0 * 0.16F) / 0.84F, 0.0F, 1.0F));
            Vec3 start = cast.from.add(fromLocal);
            // Landing points start at 92% of the layout size and reach full size as reform reaches
            // 1.
            Vec3 end = cast.to.add(toLocal.scale(0.92D + reform * 0.08D));
            // arc and lateral are sine bumps that are zero at both ends, peak mid-flight and grow
            // with path length. A 10-block jump gives an arc height of 0.70 to 0.90 blocks.
            double arc = Math.sin(offsetTravel * Math.PI) * (0.45D + path.length() * (0.025D + h1 * 0.020D));
            double lateral = Math.sin(offsetTravel * Math.PI) * (h2 - 0.5D) * (1.20D + path.length() * 0.035D);
            Vec3 p = start.lerp(end, offsetTravel).add(side.scale(lateral)).add(0.0D, arc, 0.0D);
            // Until travel reaches 0.08, fragments jitter by up to 0.325 blocks on each horizontal
            // axis and 0.275 vertically, scaled by dissolve.
            if (travel < 0.08F) {
                p = p.add((h0 - 0.5D) * dissolve * 0.65D, (h1 - 0.5D) * dissolve * 0.55D, (h2 - 0.5D) * dissolve * 0.65D);
            }
            // Fragments fade in over the first tick and fade out with the shared fade.
            float fragmentFade = fade * (age < 1.0F ? age : 1.0F);
            // Size pulses between 0.76 and 1.08 times a per-fragment base of 0.085 to 0.16. Adding
            // the index to the phase keeps fragments from pulsing together.
            float size = (0.085F + h2 * 0.075F) * (0.92F + 0.16F * (float) Math.sin(age * 0.85F + i));
            int color = palette(i, h0);
            wrote |= glowCube(buffer, matrix, camera, p, size, color, fragmentFade, i);
            // Every fourth fragment trails a streak behind it along the travel direction during
            // mid-flight; every eighth uses the hotter gold.
            if (i % 4 == 0 && offsetTravel > 0.06F && offsetTravel < 0.97F) {
                Vec3 tail = p.subtract(forward.scale(0.45D + h1 * 0.75D));
                wrote |= ribbon(buffer, matrix, camera, tail, p, 0.020D + size * 0.14D, i % 8 == 0 ? HOT_GOLD : GOLD, fragmentFade * 0.62F);
            }
        }
        // A band across the path follows the average travel point at 54% of body height. Its alpha
        // is a sine that peaks at age 6.
        if (age > 2.0F && age < 10.0F) {
            float a = (float) Math.sin(((age - 2.0F) / 8.0F) * Math.PI);
            Vec3 mid = cast.from.lerp(cast.to, travel).add(0.0D, cast.height * 0.54D, 0.0D);
            wrote |= ribbon(buffer, matrix, camera, mid.subtract(side.scale(1.50D)), mid.add(side.scale(1.50D)), 0.028D, WHITE, a * 0.62F);
            wrote |= ribbon(buffer, matrix, camera, mid.subtract(side.scale(1.80D)), mid.add(side.scale(1.80D)), 0.065D, CRIMSON, a * 0.18F);
        }
        return wrote;
    }

    /**
     * Places a fragment in the cast's unrotated local frame, scaled by the hitbox. Indices 0 to 23
     * fill a central box at 34 to 72% of the height, and 24 to 37 a ring near the top. Indices 38
     * to 51 and 52 to 65 alternate sides (even index on negative x) at middle and low height.
     * Indices 66 to 83 spread widest, up to 1.67 widths out, shifted back by 0.15 widths.
     */
    private static Vec3 silhouetteLocal(int index, float width, float height, long seed) {
        float h0 = hash(seed, index * 31 + 1);
        float h1 = hash(seed, index * 31 + 2);
        float h2 = hash(seed, index * 31 + 3);
        double x;
        double y;
        double z;
        if (index < 24) {
            x = (h0 - 0.5D) * width * 0.78D;
            y = height * (0.34D + h1 * 0.38D);
            z = (h2 - 0.5D) * width * 0.55D;
        } else if (index < 38) {
            double angle = h0 * Math.PI * 2.0D;
            double r = width * (0.16D + h1 * 0.26D);
            x = Math.cos(angle) * r;
            y = height * (0.73D + h2 * 0.20D);
            z = Math.sin(angle) * r;
        } else if (index < 52) {
            boolean left = (index & 1) == 0;
            x = (left ? -1 : 1) * width * (0.38D + h0 * 0.42D);
            y = height * (0.42D + h1 * 0.28D);
            z = (h2 - 0.5D) * width * 0.45D;
        } else if (index < 66) {
            boolean left = (index & 1) == 0;
            x = (left ? -1 : 1) * width * (0.10D + h0 * 0.20D);
            y = height * (0.04D + h1 * 0.34D);
            z = (h2 - 0.5D) * width * 0.40D;
        } else {
            boolean left = (index & 1) == 0;
            double span = width * (0.72D + h0 * 0.95D);
            x = (left ? -1 : 1) * span;
            y = height * (0.46D + h1 * 0.38D);
            z = (h2 - 0.5D) * width * 0.85D - width * 0.15D;
        }
        return new Vec3(x, y, z);
    }

    private static Vec3 rotateYaw(Vec3 local, float degrees) {
        // Rotates about the vertical axis by the negated angle; y is unchanged.
        double a = Math.toRadians(-degrees);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(local.x * c - local.z * s, local.y, local.x * s + local.z * c);
    }

    /**
     * Draws a faint halo at 1.85 times the size, a dark core, then a slightly raised colored cube
     * inside it; every seventh fragment also gets a small white center. A fragment that is close
     * to invisible is skipped and returns false.
     */
    private static boolean glowCube(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p, double size, int color, float alpha, int index) {
        if (alpha <= 0.002F) {
            return false;
        }
        double halo = size * 1.85D;
        cube(b, m, cam, p, halo, color, alpha * 0.055F);
        cube(b, m, cam, p, size, BLACK, alpha * 0.88F);
        cube(b, m, cam, p.add(0.0D, size * 0.08D, 0.0D), size * 0.76D, color, alpha * 0.78F);
        if (index % 7 == 0) {
            cube(b, m, cam, p.add(0.0D, size * 0.16D, 0.0D), size * 0.34D, WHITE, alpha * 0.92F);
        }
        return true;
    }

    /**
     * The order of checks settles overlaps. Index 0 and 51 are hot gold because 17 is tested
     * first, and 65 is red-hot because 13 comes before 5. The rest pick crimson or gold from the
     * hash.
     */
    private static int palette(int i, float h) {
        if (i % 17 == 0) {
            return HOT_GOLD;
        }
        if (i % 13 == 0) {
            return RED_HOT;
        }
        if (i % 5 == 0) {
            return GOLD;
        }
        if (i % 3 == 0) {
            return RED_HOT;
        }
        return h > 0.62F ? CRIMSON : GOLD;
    }

    private static boolean ring(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 center, double radius, double width, int color, float alpha) {
        if (radius <= 0.02D || alpha <= 0.002F) {
            return false;
        }
        // A flat annulus in the horizontal plane built from 48 quads. The inner radius is clamped
        // at zero, so a width larger than the radius fills a disc.
        int segments = 48;
        double inner = Math.max(0.0D, radius - width);
        double outer = radius + width;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0D / segments;
            double a1 = (i + 1) * Math.PI * 2.0D / segments;
            Vec3 innerStart = center.add(Math.cos(a0) * inner, 0.0D, Math.sin(a0) * inner);
            Vec3 outerStart = center.add(Math.cos(a0) * outer, 0.0D, Math.sin(a0) * outer);
            Vec3 outerEnd = center.add(Math.cos(a1) * outer, 0.0D, Math.sin(a1) * outer);
            Vec3 innerEnd = center.add(Math.cos(a1) * inner, 0.0D, Math.sin(a1) * inner);
            quad(b, m, cam, innerStart, outerStart, outerEnd, innerEnd, color, alpha);
        }
        return true;
    }

    private static boolean ribbon(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 from, Vec3 to, double halfWidth, int color, float alpha) {
        Vec3 axis = to.subtract(from);
        if (axis.lengthSqr() < 1.0E-8D || alpha <= 0.002F) {
            return false;
        }
        // The width axis is perpendicular to both the ribbon and the direction to the camera, so
        // the strip faces the viewer. If the camera lies on the ribbon's line, the cross product
        // vanishes and +X is used.
        Vec3 view = cam.subtract(from.add(to).scale(0.5D));
        Vec3 side = axis.cross(view);
        if (side.lengthSqr() < 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize().scale(halfWidth);
        quad(b, m, cam, from.subtract(side), from.add(side), to.add(side), to.subtract(side), color, alpha);
        return true;
    }

    /**
     * s is a half-extent, so each cube edge is 2s. All six faces are emitted because culling is
     * off and the cubes are translucent.
     */
    private static void cube(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p, double s, int color, float alpha) {
        Vec3 p000 = p.add(-s, -s, -s);
        Vec3 p001 = p.add(-s, -s, s);
        Vec3 p010 = p.add(-s, s, -s);
        Vec3 p011 = p.add(-s, s, s);
        Vec3 p100 = p.add(s, -s, -s);
        Vec3 p101 = p.add(s, -s, s);
        Vec3 p110 = p.add(s, s, -s);
        Vec3 p111 = p.add(s, s, s);
        quad(b, m, cam, p001, p101, p111, p011, color, alpha);
        quad(b, m, cam, p100, p000, p010, p110, color, alpha);
        quad(b, m, cam, p000, p001, p011, p010, color, alpha);
        quad(b, m, cam, p101, p100, p110, p111, color, alpha);
        quad(b, m, cam, p010, p011, p111, p110, color, alpha);
        quad(b, m, cam, p000, p100, p101, p001, color, alpha);
    }

    /**
     * The buffer is in TRIANGLES mode, so each quad becomes the triangles first-second-third and
     * first-third-fourth.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 first, Vec3 second, Vec3 third, Vec3 fourth, int color, float alpha) {
        vertex(b, m, cam, first, color, alpha);
        vertex(b, m, cam, second, color, alpha);
        vertex(b, m, cam, third, color, alpha);
        vertex(b, m, cam, first, color, alpha);
        vertex(b, m, cam, third, color, alpha);
        vertex(b, m, cam, fourth, color, alpha);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p, int color, float alpha) {
        // Coordinates are made camera-relative before the cast to float, which keeps precision far
        // from the world origin. Alpha is clamped to 0 to 1 and then scaled to 0 to 255.
        b.addVertex(m, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F));
    }

    /**
     * Smoothstep 3x² − 2x³, with zero slope at both ends; smooth(0.25) = 0.15625.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    // Deterministic pseudo-random value in [0, 1] derived from seed and index
    private static float hash(long seed, int n) {
        // Multiplication binds before XOR, so n is scaled before it is mixed in; the shifts and
        // multiplies that follow spread the input bits across the result.
        long x = seed ^ n * 0x9E3779B97F4A7C15L;
        x ^= x >>> 30;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        // Keeps only the low 24 bits, which a float holds exactly; dividing by 2^24 − 1 makes both
        // 0 and 1 reachable.
        return (x & 0xFFFFFFL) / 16777215.0F;
    }

    /**
     * Resets tracked positions and detected casts; EXTERNAL is left alone and has its own
     * clearExternal.
     */
    public static void clear() {
        TRACKS.clear();
        CASTS.clear();
    }

    /**
     * A boss's last recorded position and tickCount; initialized becomes true after the first
     * update in tick.
     */
    private static final class Track {
        private Vec3 position;
        private int tick;
        private boolean initialized;

        private Track(Vec3 position, int tick) {
            this.position = position;
            this.tick = tick;
        }
    }

    /**
     * One teleport effect: endpoints, hitbox size, yaw and seed at the moment of the jump, plus
     * its creation time in milliseconds.
     */
    private record Cast(UUID owner, Vec3 from, Vec3 to, float width, float height, float yaw, long seed, long created) {
        /**
         * Age in ticks from wall-clock time at 50 ms per tick, clamped at zero. For example, 400
         * ms gives 8.0, and because it uses milliseconds the animation advances every frame.
         */
        float age(long now) {
            return Math.max(0.0F, (now - created) / 50.0F);
        }
    }

    /**
     * Телепорт чужой сущности — через внешнюю точку входа,
     * без привязки к PaimonEntity.
     */
    private static final java.util.List<Cast> EXTERNAL = new java.util.ArrayList<>();

    /**
     * Appends an outside cast seeded from the owner and the current time, keeping at most eight by
     * removing the oldest first.
     */
    public static void externalTeleport(java.util.UUID owner, Vec3 from, Vec3 to,
                                        float width, float height, float yaw) {
        EXTERNAL.add(new Cast(owner, from, to, width, height, yaw,
                owner.getLeastSignificantBits() ^ Util.getMillis(), Util.getMillis()));
        while (EXTERNAL.size() > 8) EXTERNAL.removeFirst();
    }

    public static void clearExternal() { EXTERNAL.clear(); }

    /**
     * Draws only the casts detected in tick; renderEvent calls this.
     */
    public static void render(RenderLevelStageEvent event) {
        renderCasts(event, CASTS);
    }

    public static void renderExternal(RenderLevelStageEvent event) {
        // Within this class, EXTERNAL is pruned only here, at ages above 18 ticks, so it shrinks
        // only while renderExternal keeps being called.
        EXTERNAL.removeIf(c -> c.age(Util.getMillis()) > LIFE_TICKS + 2.0F);
        renderCasts(event, EXTERNAL);
    }
}
