/*
 * Collects client-side effect geometry once per frame and draws it as instanced, batched shapes,
 * followed by a separate batched point-light pass. A client tick handler watches for level changes
 * and idle time, and frees the shared lists and the driver's resources when nothing is playing.
 * During a frame, drawDirect rebuilds the static object and light lists from several sources:
 * active casts (through compose and its helpers), realm scenery, the transition ritual and
 * ceremony scenes. It then sorts the objects far to near and draws opaque ones before translucent
 * ones. drawLighting reuses the lights and the camera position that the most recent drawDirect
 * call gathered, so it must run after drawDirect in the same frame.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy;

import com.github.prinevo.cosmicentropy.api.render.RenderContext;
import com.github.prinevo.cosmicentropy.client.gpu.GeneratedMesh;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonFxCast;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.realm.client.RealmClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class PaimonEntropyRenderer {
    /**
     * Maximum instances per draw call. Each of the six uniform arrays holds 128 floats, which is
     * exactly BATCH vec4 slots, so a batch never writes past the end of an array.
     */
    private static final int BATCH = 32;
    /**
     * Rebuilt from empty on every gather call. It holds every instance for the current frame and
     * is drawn in sorted order.
     */
    private static final ArrayList<WorldObject> objects = new ArrayList<>();
    /**
     * Staging buffers for the per-instance vec4 uniform arrays. drawBatch and drawLighting both
     * overwrite them in turn; slot j occupies floats 4j to 4j+3.
     */
    private static final float[][] uniforms = new float[6][128];
    private static ClientLevel world;
    /**
     * Counts consecutive ticks with no casts and no active ceremony. After 200 such ticks,
     * resources are released unless the realm is active.
     */
    private static int idle;
    /**
     * Frame from the latest gather call. add uses it for visibility tests, so add can only run
     * after gather in the same draw.
     */
    private static RenderContext.Frame frame;
    /**
     * Camera position from the latest gather call. Instance and light positions are uploaded
     * relative to it, so shader-side values stay small even far from the world origin.
     */
    private static Vec3 camera;
    private static final ArrayList<Light> lights = new ArrayList<>();
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);

    private PaimonEntropyRenderer() {}

    /**
     * Zeroing the idle counter keeps the tick handler from releasing the driver straight after it
     * has been woken.
     */
    public static void ensureRegistered() {
        idle = 0;
        PaimonEntropyDriver.wake();
    }

    /**
     * Runs on any change of level object, including to or from null. It drops queued casts and
     * frees render state so nothing from the old level is drawn in the new one.
     */
    public static void prepareWorld(ClientLevel next) {
        if (next != world) {
            world = next;
            PaimonVfxClient.clear();
            release();
        }
    }

    /**
     * Runs after each client tick. prepareWorld comes before the null check, so leaving a level
     * still clears and releases everything.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel next = Minecraft.getInstance().level;
        prepareWorld(next);
        if (next == null) return;
        PaimonCeremonyClient.tick();
        PaimonVfxClient.prune();
        // The idle counter grows only while there is nothing to draw. Any cast or active ceremony
        // resets it to zero.
        if (!PaimonVfxClient.hasCasts() && !PaimonCeremonyClient.active()) {
            // The release happens once the counter passes 200, and then again on every further
            // idle tick outside the realm. This is harmless because release only clears lists and
            // tells the driver to release.
            if (++idle > 200 && !RealmClient.active()) release();
        } else idle = 0;
    }

    /**
     * Empties both lists and forgets the frame. The next drawDirect call rebuilds everything
     * through gather.
     */
    public static void release() {
        objects.clear();
        lights.clear();
        frame = null;
        PaimonEntropyDriver.release();
    }

    /**
     * Returns the number of instances submitted. Objects are drawn in two passes: solid kinds at
     * full opacity first, with depth writes on, then everything else back to front with depth
     * writes off. Both passes use LEQUAL depth testing against the bound depth texture.
     */
    static int drawDirect(
            RenderContext.Frame f,
            ShaderProgram program,
            PaimonWorldMeshes meshes,
            int depth,
            int flow,
            boolean realm,
            float floor,
            double centerX,
            double centerZ,
            float age,
            float veil) {
        // gather must come first: it resets the lists and sets frame and camera, which all the
        // builders below depend on.
        gather(f);
        if (realm) scenery(centerX, centerZ, age);
        traversal(realm, centerX, centerZ, age, veil);
        ceremonies();
        // Sorting farthest first keeps translucent instances blended back to front. List sort is
        // stable, so instances at equal distance keep the order in which the builders added them.
        objects.sort(Comparator.comparingDouble((WorldObject s) -> s.center.distanceToSqr(camera)).reversed());
        program.use();
        program.matrix("uVP", new Matrix4f(f.viewProjection()));
        program.matrix("uInvVP", new Matrix4f(f.inverseViewProjection()));
        program.v2("uResolution", f.width(), f.height());
        program.i("uDepth", 0);
        program.i("uFlow", 1);
        bindTexture(0, depth);
        bindTexture(1, flow);
        GL33C.glEnable(GL33C.GL_DEPTH_TEST);
        GL33C.glDepthFunc(GL33C.GL_LEQUAL);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        // Opaque objects first with depth writes, then the translucent ones.
        for (int pass = 1; pass >= 0; pass--) {
            // Pass 1 selects opaque instances and enables depth writes; pass 0 selects translucent
            // instances and leaves the depth buffer unchanged.
            program.i("uSolidPass", pass);
            GL33C.glDepthMask(pass == 1);
            // Consecutive sorted instances with the same shape share one draw. For example, shapes
            // SPHERE, SPHERE, TUBE, SPHERE in sort order produce three draws, because batching
            // never reorders instances.
            ArrayList<WorldObject> batch = new ArrayList<>(BATCH);
            PaimonWorldMeshes.Shape current = null;
            for (WorldObject object : objects) {
                // An instance counts as opaque only if its kind is solid and its alpha is at least
                // 0.995. A solid kind that is fading therefore moves to the translucent pass, and
                // pack sets the matching shader flag.
                if ((solid(object.kind) && object.alpha >= 0.995f) == (pass == 1)) {
                    PaimonWorldMeshes.Shape shape = shape(object.kind);
                    // The pending batch is flushed when the shape changes or when it already holds
                    // BATCH instances, so the uniform arrays never overflow.
                    if (!batch.isEmpty() && (current != shape || batch.size() == BATCH)) {
                        drawBatch(program, meshes, current, batch);
                        batch.clear();
                    }
                    current = shape;
                    batch.add(object);
                }
            }
            if (!batch.isEmpty()) drawBatch(program, meshes, current, batch);
        }
        // Depth writes are left disabled when the method returns.
        GL33C.glDepthMask(false);
        return objects.size();
    }

    /**
     * Kinds that may be drawn in the opaque pass. Every other kind is always blended.
     */
    private static boolean solid(int kind) {
        return kind == 3
                || kind == 4
                || kind == 10
                || kind == 15
                || kind == 16
                || kind == 17
                || kind == 19
                || kind == 20
                || kind == 23
                || kind == 27
                || kind == 28
                || kind == 29;
    }

    /**
     * Maps each instance kind to the mesh it is instanced on. A kind that no builder emits, such
     * as 30, throws here during drawing.
     */
    private static PaimonWorldMeshes.Shape shape(int kind) {
        return switch (kind) {
            case 0 -> PaimonWorldMeshes.Shape.CRESCENT;
            case 1, 7 -> PaimonWorldMeshes.Shape.SEAL;
            case 2, 5, 8, 9, 17, 18, 20, 21, 22 -> PaimonWorldMeshes.Shape.TUBE;
            case 3 -> PaimonWorldMeshes.Shape.BLADE;
            case 4, 11, 16, 19, 23, 24, 25, 26 -> PaimonWorldMeshes.Shape.SPHERE;
            case 6, 13, 27, 29 -> PaimonWorldMeshes.Shape.RING;
            case 10, 15 -> PaimonWorldMeshes.Shape.SHARD;
            case 12, 14 -> PaimonWorldMeshes.Shape.LANE;
            case 28 -> PaimonWorldMeshes.Shape.BASALT;
            default -> throw new IllegalArgumentException("Unknown world material " + kind);
        };
    }

    /**
     * Binds a texture to the given unit. Where sampler objects are supported, any sampler on that
     * unit is unbound, so the texture's own filtering and wrap parameters apply.
     */
    private static void bindTexture(int unit, int texture) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        if (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects) {
            GL33C.glBindSampler(unit, 0);
        }
    }

    /**
     * Packs up to BATCH instances into the six staging arrays, uploads all six and draws
     * batch.size() instances of the shape. Slots past the batch size keep older data but are not
     * drawn.
     */
    private static void drawBatch(
            ShaderProgram p, PaimonWorldMeshes meshes, PaimonWorldMeshes.Shape shape, List<WorldObject> batch) {
        for (int j = 0; j < batch.size(); j++) pack(batch.get(j), j);
        String[] names = {"uOrigin", "uU", "uV", "uW", "uParams", "uExtra"};
        for (int j = 0; j < names.length; j++)
            GL33C.glUniform4fv(p.location(names[j]), uniforms[j]);
        meshes.draw(shape, batch.size());
    }

    /**
     * Writes instance j into vec4 slot j of each array. Slot contents: camera-relative center plus
     * kind; u plus seed; v plus move; w plus zero; age, progress, alpha and cue; the lengths of u
     * and v, detail, and the opaque flag.
     */
    private static void pack(WorldObject s, int j) {
        int k = j * 4;
        // Subtracting the camera in double precision before narrowing to float keeps precision for
        // instances far from the origin.
        Vec3 p = s.center.subtract(camera);
        put(0, k, (float) p.x, (float) p.y, (float) p.z, s.kind);
        put(1, k, (float) s.u.x, (float) s.u.y, (float) s.u.z, s.seed);
        put(2, k, (float) s.v.x, (float) s.v.y, (float) s.v.z, s.move);
        put(3, k, (float) s.w.x, (float) s.w.y, (float) s.w.z, 0);
        put(4, k, s.age, s.progress, s.alpha, s.cue);
        // The opaque flag repeats the test drawDirect uses to choose the pass, so the shader sees
        // the same classification.
        put(
                5,
                k,
                (float) s.u.length(),
                (float) s.v.length(),
                s.detail,
                solid(s.kind) && s.alpha >= 0.995f ? 1.0f : 0.0f);
    }

    /**
     * Draws the lights gathered this frame in groups of up to BATCH, each group as one quad draw.
     * Each light is uploaded as a camera-relative position plus radius, and a color with zero
     * alpha.
     */
    static void drawLighting(RenderContext.Frame f, ShaderProgram p, GeneratedMesh quad, int depth) {
        p.use();
        p.matrix("uInvVP", new Matrix4f(f.inverseViewProjection()));
        p.i("uDepth", 0);
        bindTexture(0, depth);
        // Example: 70 lights give groups of 32, 32 and 6, and uCount tells the shader how many
        // slots in the current group are valid.
        for (int start = 0; start < lights.size(); start += BATCH) {
            int count = Math.min(BATCH, lights.size() - start);
            p.i("uCount", count);
            for (int j = 0; j < count; j++) {
                Light l = lights.get(start + j);
                // Lights share staging arrays 0 and 1 with pack. This is fine because the draws
                // happen one after another and each upload happens right after its writes.
                Vec3 point = l.center.subtract(camera);
                put(0, j * 4, (float) point.x, (float) point.y, (float) point.z, l.radius);
                put(1, j * 4, (float) l.color.x, (float) l.color.y, (float) l.color.z, 0);
            }
            GL33C.glUniform4fv(p.location("uLights"), uniforms[0]);
            GL33C.glUniform4fv(p.location("uColors"), uniforms[1]);
            quad.draw(1);
        }
    }

    /**
     * Writes four floats into the given staging array starting at index k. Callers pass k as a
     * multiple of 4.
     */
    private static void put(int array, int k, float a, float b, float c, float d) {
        float[] v = uniforms[array];
        v[k] = a;
        v[k + 1] = b;
        v[k + 2] = c;
        v[k + 3] = d;
    }

    /**
     * Resets per-frame state, copies the cast snapshot, and runs compose for each cast that is
     * still visible and close enough. Cues 2, 3 and 4 also add a red point light.
     */
    private static void gather(RenderContext.Frame f) {
        objects.clear();
        lights.clear();
        frame = f;
        camera = new Vec3(f.cameraX(), f.cameraY(), f.cameraZ());
        List<PaimonFxCast> casts = new ArrayList<>(PaimonVfxClient.snapshot());
        // Casts are processed in priority order: cue 4, then 3, then 0, then 2, then all others.
        // This sets the order in which lights and objects are appended before the later stable
        // distance sort.
        casts.sort(Comparator.comparingInt(PaimonEntropyRenderer::priority));
        for (PaimonFxCast cast : casts) {
            // Casts that are almost invisible or whose age has reached the packet duration add
            // nothing.
            if (cast.alpha() < 0.002f || cast.age() >= cast.packet().duration()) continue;
            Vec3 a = cast.from(), b = cast.to();
            Vec3 ab = b.subtract(a);
            // t is the projection of the camera onto the segment from cast.from to cast.to,
            // clamped to the segment. Example: from (0,0,0), to (10,0,0) and camera (4,5,0) give t
            // = 0.4, so the nearest point is (4,0,0) at distance 5. A segment of near-zero length
            // uses t = 0.
            double t = ab.lengthSqr() < 1.0E-8 ? 0 : Mth.clamp(camera.subtract(a).dot(ab) / ab.lengthSqr(), 0, 1);
            // Casts whose nearest point is more than 320 blocks from the camera are skipped
            // entirely, including their lights.
            if (camera.distanceToSqr(a.add(ab.scale(t))) > 320.0 * 320.0) continue;
            compose(cast);
            // The light sits at the midpoint for cue 3 and at the start point otherwise, raised
            // 0.4 blocks.
            if (cast.cue() == 2 || cast.cue() == 3 || cast.cue() == 4) {
                Vec3 point =
                        cast.cue() == 3 ? cast.from().add(cast.to()).scale(0.5) : cast.from();
                // For cue 2, light power fades with progress through smooth; for cues 3 and 4 it
                // stays at 45% of the cast alpha. The radius is 3.2 times the cast radius clamped
                // to 4..35, so a radius of 5 gives 16 and a radius of 20 gives 35.
                float power = cast.alpha()
                        * (cast.cue() == 2 ? 1f - smooth(cast.progress()) : 0.45f);
                Vec3 color = new Vec3(1.0, 0.025, 0.035);
                lights.add(new Light(
                        point.add(0, 0.4, 0),
                        (float) Math.max(4.0, Math.min(35.0, cast.radius() * 3.2)),
                        color.scale(power)));
            }
        }
        objects.sort(Comparator.comparingDouble((WorldObject s) -> s.center.distanceToSqr(camera))
                .reversed());
    }

    /**
     * Lower values are composed first. See the sort in gather.
     */
    private static int priority(PaimonFxCast c) {
        return c.cue() == 4 ? 0
                : c.cue() == 3 ? 1
                : c.cue() == 0 ? 2
                : c.cue() == 2 ? 3 : 4;
    }

    /**
     * Normalizes v, or returns the fallback when v has near-zero length, so later cross products
     * and scales never produce NaN.
     */
    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() < 1.0E-8 ? fallback : v.normalize();
    }

    /**
     * Horizontal unit direction of v. A vertical or zero vector falls back to +Z.
     */
    private static Vec3 flat(Vec3 v) {
        return unit(new Vec3(v.x, 0, v.z), new Vec3(0, 0, 1));
    }

    /**
     * Smoothstep of p clamped to 0..1. For example, 0.25 maps to 0.15625 and 0.5 maps to 0.5;
     * inputs outside the range give exactly 0 or 1, which is why it is used for time windows
     * below.
     */
    private static float smooth(double p) {
        float t = (float) Mth.clamp(p, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Cast-driven entry point for one instance. The cast's alpha, move, cue, age and progress are
     * inherited, and salt is added to the low 16 bits of the cast seed so parts of one cast get
     * distinct seeds.
     */
    private static void add(PaimonFxCast c, int kind, Vec3 p, Vec3 u, Vec3 v, float alpha, int salt) {
        if (alpha <= 0.001f || u.lengthSqr() < 1.0E-8 || v.lengthSqr() < 1.0E-8) return;
        // The sum of the two half-axis lengths is used as a conservative bounding radius for the
        // visibility test against the current frame.
        float bound = (float) (u.length() + v.length());
        if (!frame.visible(p.x, p.y, p.z, bound, 350)) return;
        // Instances within 120 blocks get detail 1, farther ones 0.5.
        float detail = camera.distanceToSqr(p) < 120 * 120 ? 1f : 0.5f;
        raw(
                kind,
                p,
                u,
                v,
                c.packet().move(),
                c.cue(),
                (float) c.age(),
                (float) c.progress(),
                c.alpha() * alpha,
                (c.seed() & 0xffff) + salt,
                detail);
    }

    /**
     * Upright instance at p. Its u axis is horizontal and perpendicular to the cast's flattened
     * travel direction, and its v axis points straight up. w and h are half-extents.
     */
    private static void object(PaimonFxCast c, int kind, Vec3 p, double w, double h, float alpha, int salt) {
        Vec3 d = flat(c.to().subtract(c.from()));
        // Rotates the horizontal direction a quarter turn in the XZ plane. A direction of +Z gives
        // a side of +X.
        Vec3 side = new Vec3(d.z, 0, -d.x);
        add(c, kind, p, side.scale(w), Y.scale(h), alpha, salt);
    }

    /**
     * Appends an instance without the visibility test that add performs. Scenery, ritual and
     * ceremony builders call it directly. The third axis w is the normal of the u-v plane, scaled
     * by a kind-dependent depth.
     */
    private static void raw(
            int kind, Vec3 p, Vec3 u, Vec3 v, int move, int cue, float age, float progress, float alpha, float seed, float detail) {
        if (alpha < 0.001f || u.lengthSqr() < 1.0E-8 || v.lengthSqr() < 1.0E-8) return;
        // Depth rules: kinds 12 and 14 use 1; kind 3 uses 1.5 times the length of u but at least
        // 0.45 (|u| = 0.2 gives 0.45, |u| = 0.5 gives 0.75); kinds 6 and 13 use the length of u
        // clamped to 0.4..16; all others use the length of u with a floor of 0.04.
        double depth =
                kind == 12
                                || kind == 14
                        ? 1
                        : kind == 3 ? Math.max(0.45, u.length() * 1.5) : (kind == 6 || kind == 13) ? Math.min(16, Math.max(0.4, u.length())) : Math.max(0.04, u.length());
        // If u and v are parallel, their cross product is zero and w falls back to +Z.
        Vec3 w = unit(u.cross(v), new Vec3(0, 0, 1)).scale(depth);
        objects.add(new WorldObject(p, u, v, w, kind, move, cue, age, progress, alpha, seed, detail));
    }

    /**
     * Flat instance lying on the ground plane. u is horizontal across forward, and v runs along
     * the flattened forward direction.
     */
    private static void ground(
            PaimonFxCast c, int kind, Vec3 p, Vec3 forward, double w, double h, float alpha, int salt) {
        Vec3 d = flat(forward);
        add(c, kind, p, new Vec3(d.z, 0, -d.x).scale(w), d.scale(h), alpha, salt);
    }

    /**
     * Stretches an instance between a and b: it is centered at the midpoint, v is half of b minus
     * a, and u is width along the horizontal side direction. Segments shorter than 0.001 blocks
     * are dropped.
     */
    private static void segment(PaimonFxCast c, int kind, Vec3 a, Vec3 b, double width, float alpha, int salt) {
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0E-6) return;
        // A vertical segment has no horizontal cross product with Y, so its side falls back to +X.
        Vec3 side = unit(d.cross(Y), new Vec3(1, 0, 0));
        Vec3 center = a.add(b).scale(0.5);
        add(c, kind, center, side.scale(width), d.scale(0.5), alpha, salt);
        // Kind 2 also adds a thin inner core (kind 17, 16% of the width), a sheath (kind 18, at
        // 72% alpha) and six small shards that spiral along the segment.
        if (kind == 2) {
            add(c, 17, center, side.scale(width * 0.16), d.scale(0.5), alpha, salt + 141);
            add(c, 18, center, side.scale(width), d.scale(0.5), alpha * 0.72f, salt + 173);
            Vec3 axis = d.normalize();
            Vec3 back = unit(axis.cross(side), Y);
            for (int i = 0; i < 6; i++) {
                // Each shard's position along the segment cycles from 0 to 1 as age increases,
                // with the six shards spaced a sixth apart. The angle makes two and a half turns
                // over the length and also rotates with age.
                double t = ((c.age() * 0.065 + i / 6.0 + (c.seed() & 31) * 0.013) % 1.0);
                double angle = t * Math.PI * 5.0 + c.age() * 0.08;
                Vec3 point = a.lerp(b, t)
                        .add(side.scale(Math.cos(angle) * width * 0.43))
                        .add(back.scale(Math.sin(angle) * width * 0.43));
                double size = Math.max(0.025, width * 0.035);
                add(c, 10, point, side.scale(size), axis.scale(size * 2.3), alpha * 0.7f, salt + 190 + i);
            }
        }
    }

    /**
     * Burst at center: a ground ring, an upright cloud, a short-lived flash, an expanding sphere,
     * and ballistic fragments. Larger bursts (radius 7 or more) add arcs and rising blades.
     */
    private static void impact(PaimonFxCast c, Vec3 center, double radius, int salt) {
        double p = c.progress();
        // The main size grows from 0.25 to 1.1 times the radius as progress goes from 0 to 1.
        double r = radius * (0.25 + 0.85 * smooth(p));
        ground(c, 6, center.add(0, 0.1, 0), new Vec3(0, 0, 1), r, r, 0.9f, salt);
        object(c, 9, center.add(0, r * 0.42, 0), r * 0.62, r * 0.72, 0.8f, salt + 5);
        // The flash fades out over the first 4 age units, and the sphere below over the first 5.
        // After that, neither is added.
        float snap = 1f - smooth(c.age() / 4.0);
        if (snap > 0.001)
            object(c, 10, center.add(0, 0.7, 0), radius * 0.72, radius * 0.72, snap, salt + 6);
        if (c.age() < 5)
            object(
                    c,
                    16,
                    center.add(0, 0.7, 0),
                    radius * (0.08 + c.age() * 0.045),
                    radius * (0.08 + c.age() * 0.045),
                    1f - smooth(c.age() / 5.0),
                    salt + 9);
        // Fragment paths are ballistic. Horizontal travel is speed times age/20, and the height
        // offset is 0.5 minus 4.5 times that time squared. Fragments shrink to 30% size and fade
        // to zero alpha as progress reaches 1.
        int fragments = radius >= 7 ? 18 : 9;
        for (int i = 0; i < fragments; i++) {
            double angle = i * 2.3999632 + salt * 0.17;
            // Speed varies per fragment through (i*13 mod 7). For example, i = 1 gives 6, so its
            // speed is 0.72 times the radius.
            double speed = radius * (0.3 + (i * 13 % 7) * 0.07);
            double flight = c.age() / 20.0;
            Vec3 axis = new Vec3(Math.cos(angle), 0.55 + (i % 4) * 0.15, Math.sin(angle)).normalize();
            Vec3 q = center.add(axis.scale(speed * flight)).add(0, 0.5 - flight * flight * 4.5, 0);
            double size = Math.max(0.07, radius * 0.025) * (1.0 - p * 0.7);
            add(
                    c,
                    10,
                    q,
                    new Vec3(Math.cos(angle), 0, -Math.sin(angle)).scale(size),
                    axis.scale(size * (2.8 + i % 3)),
                    (float) (1.0 - p) * 0.9f,
                    salt + 30 + i);
        }
        // Extra layers for large bursts only: two crescent arcs during the first 10 age units, and
        // three blades that climb outward and shorten as progress rises.
        if (radius >= 7) {
            if (c.age() < 10)
                for (int i = 0; i < 2; i++) {
                    double angle = salt * 0.11 + i * Math.PI * 0.7;
                    Vec3 side = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    add(
                            c,
                            0,
                            center.add(0, r * 0.42, 0),
                            side.scale(r * 0.62),
                            Y.scale(r * 0.72),
                            (1f - smooth(c.age() / 10.0)) * 0.7f,
                            salt + 70 + i);
                }
            for (int i = 0; i < 3; i++) {
                double angle = i * Math.PI * 2 / 3 + salt * 0.11;
                Vec3 axis = unit(new Vec3(Math.cos(angle), 1.4, Math.sin(angle)), Y);
                Vec3 q = center.add(axis.scale(radius * (0.12 + p * 0.8)));
                segment(
                        c,
                        3,
                        q.subtract(axis.scale(radius * 0.15 * (1 - p))),
                        q.add(axis.scale(radius * 0.25 * (1 - p))),
                        radius * 0.1,
                        (float) (1 - p) * 0.8f,
                        salt + i);
            }
        }
    }

    /**
     * Blade kind 3 between a and b at full relative alpha.
     */
    private static void blade(PaimonFxCast c, Vec3 a, Vec3 b, double width, int salt) {
        segment(c, 3, a, b, width, 1f, salt);
    }

    /**
     * Fixed realm backdrop around (cx, cz) on a floor height of 64. It contains basalt spires, a
     * tilted crown ring, falling embers, and six vents that take turns erupting. All of it uses
     * raw, so none of it is culled by visibility.
     */
    private static void scenery(double cx, double cz, float age) {
        double floor = 64.0;
        for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2 / 7 + 0.88;
            // Seven spires sit on rings of radius 192, 227 or 262 (i mod 3). Heights come from 35
            // + (i*31 mod 39); for example, i = 1 gives 66 and i = 2 gives 58.
            double rad = 192 + (i % 3) * 35;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 side = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            double height = 35 + (i * 31 % 39);
            double width = 19 + (i % 3) * 5.7;
            Vec3 root = new Vec3(cx + radial.x * rad, floor + height - 9, cz + radial.z * rad);
            raw(
                    28,
                    root,
                    side.scale(width),
                    Y.add(radial.scale(-0.1)).normalize().scale(height),
                    4,
                    4,
                    age,
                    0,
                    1,
                    i * 193,
                    1f);
            for (int k = 0; k < 2; k++) {
                Vec3 at = root.add(side.scale((k == 0 ? -1 : 1) * (width + 7))).add(radial.scale(7 + k * 4))
                        .add(0, -height * 0.4, 0);
                raw(
                        28,
                        at,
                        side.scale(width * 0.45),
                        Y.add(side.scale((k == 0 ? -1 : 1) * 0.19)).normalize().scale(height * 0.65),
                        4,
                        4,
                        age,
                        0,
                        1,
                        i * 193 + k + 10,
                        1f);
            }
            // Only even-numbered spires (i = 0, 2, 4 and 6) get a floating cap, which bobs slowly
            // with age.
            if (i % 2 == 0)
                raw(
                        28,
                        root.add(0, height + 18 + Math.sin(age * 0.006 + i) * 1.2, 0),
                        side.scale(width * 0.42),
                        Y.add(radial.scale(0.3)).normalize().scale(height * 0.16),
                        4,
                        4,
                        age,
                        0,
                        1,
                        i * 193 + 31,
                        1f);
        }
        // The crown ring and its seven shards sit at a fixed offset from the scenery center.
        Vec3 crown = new Vec3(cx - 210, floor + 143, cz - 355);
        raw(29, crown, new Vec3(105, 5, 0), new Vec3(0, 29, 95), 4, 4, age, 0, 1, 771, 1f);
        for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2 / 7 + 0.30;
            Vec3 at = crown.add(Math.cos(angle) * 94, Math.sin(angle) * 26, Math.sin(angle) * 85);
            raw(
                    28,
                    at,
                    new Vec3(3.4, 0, 0),
                    new Vec3(Math.cos(angle) * 0.15, 1.0, Math.sin(angle) * 0.1).normalize().scale(10 + (i % 3) * 4),
                    4,
                    4,
                    age,
                    0,
                    1,
                    i * 103 + 4,
                    1f);
        }
        for (int i = 0; i < 12; i++) {
            double angle = i * 2.3999632;
            double r = 14 + (i * 19 % 72);
            // The ember height falls by 0.015 per age unit and wraps every 3 blocks, so the embers
            // drift down in a loop.
            double y = 3 + (i * 7 % 17) - ((age * 0.015) % 3.0);
            Vec3 p = new Vec3(cx + Math.cos(angle) * r, floor + y, cz + Math.sin(angle) * r);
            raw(
                    10,
                    p,
                    new Vec3(0.035, 0, 0),
                    new Vec3(0.025, 0.13, 0.018),
                    0,
                    3,
                    age,
                    0,
                    0.55f,
                    i * 61,
                    1f);
        }
        // Six vents each have a plume, ejecta, an occasional strike and stacked smoke.
        for (int i = 0; i < 6; i++) {
            double angle = i * 2.3999632 + 0.5;
            double r = 222 + (i % 3) * 43;
            double peak = 99 + (i % 3) * 28;
            Vec3 vent = new Vec3(
                    cx + Math.cos(angle) * r,
                    floor + peak * 0.85 - 38,
                    cz + Math.sin(angle) * r);
            // Raising the sine to the 8th power turns it into short, sharp pulses. Negative halves
            // are clamped to zero first.
            double pulse = Math.pow(Math.max(0, Math.sin((age + i * 31) * 0.025)), 8.0);
            // The vents rotate through three groups in windows of 180 age units. Group 0 is
            // active, group 2 is fading in, and group 1 is off. Each window's last 32 units
            // cross-fade between the two.
            int group = (i + (int) (age / 180f)) % 3;
            float exchange = smooth((age % 180f - 148f) / 32f);
            // Example: at age 160, exchange = smooth(12/32), which is about 0.316. Group 0 vents
            // sit at about 0.68 activity and group 2 vents at about 0.32. At 180 the group numbers
            // shift, so the vents that were fading in become fully active without a jump.
            float activity = group == 0 ? 1f - exchange : group == 2 ? exchange : 0f;
            raw(
                    9,
                    vent.add(0, 14 + pulse * 5, 0),
                    new Vec3(5 + pulse * 4, 0, 0),
                    Y.scale(16 + pulse * 14),
                    0,
                    3,
                    age,
                    0,
                    0.18f + activity * 0.4f,
                    i * 73,
                    1f);
            if (activity > 0.001f)
                for (int j = 0; j < 2; j++) {
                    // Each ejecta piece repeats a 120-unit arc. Time runs from 0 to 6, and the
                    // height is 25t minus 4.9t squared.
                    double flight = ((age + j * 23 + i * 13) % 120f) / 20.0;
                    double bearing = j * 2.3999632 + i * 0.8;
                    Vec3 position = vent.add(Math.cos(bearing) * flight * 6.0, flight * 25.0 - flight * flight * 4.9, Math.sin(bearing) * flight * 6.0);
                    double size = 0.7 + j * 0.19;
                    raw(
                            19,
                            position,
                            new Vec3(size, 0, 0),
                            Y.scale(size * 0.9),
                            0,
                            3,
                            age,
                            0,
                            activity,
                            i * 31 + j,
                            1f);
                }
            double strike = (age + i * 17) % 180f;
            // A strike appears only for the first 2 units of each vent's 180-unit cycle, and only
            // while the vent is strongly active.
            if (activity > 0.7f && strike < 2) {
                Vec3 high = vent.add(18, 85, 9), low = vent.add(-12, 12, -7);
                Vec3 direction = low.subtract(high);
                Vec3 side = unit(direction.cross(Y), new Vec3(1, 0, 0));
                raw(
                        5,
                        high.add(low).scale(0.5),
                        side.scale(1.4),
                        direction.scale(0.5),
                        0,
                        3,
                        age,
                        0,
                        0.8f,
                        i * 449,
                        1f);
            }
            for (int j = 0; j < 3; j++) {
                double rise = j * 11 + Math.sin(age * 0.008 + j + i) * 1.2;
                Vec3 p = vent.add(Math.sin(i + j * 0.7) * j * 1.7, 20 + rise, Math.cos(i * 1.7 + j) * j);
                double size = 7 + j * 2.6;
                raw(
                        11,
                        p,
                        new Vec3(size, 0, 0),
                        Y.scale(size * 0.65),
                        0,
                        3,
                        age + j * 19,
                        0,
                        0.35f,
                        i * 51 + j,
                        1f);
            }
        }
    }

    /**
     * Transition ritual at the realm client's anchor. Its strength is the larger of veil and the
     * client's ritual strength, and it scales the seal size, the wing spread and the ring of
     * shards.
     */
    private static void traversal(boolean realm, double cx, double cz, float age, float veil) {
        float ritual = Math.max(veil, RealmClient.ritualStrength());
        if (ritual < 0.002f) return;
        Vec3 anchor = RealmClient.transitionAnchor(), axis = RealmClient.transitionAxis();
        // Without an anchor, the ritual is drawn only in the realm, at (cx, 68, cz) facing +Z.
        if (anchor == null) {
            if (!realm) return;
            anchor = new Vec3(cx, 68.0, cz);
            axis = new Vec3(0, 0, 1);
        }
        // Builds a frame around the axis: side is horizontal, and up is perpendicular to both side
        // and the axis.
        Vec3 side = unit(axis.cross(Y), new Vec3(1, 0, 0));
        Vec3 up = unit(side.cross(axis), Y);
        // The seal's half-size grows from 3 to 12 as ritual goes from 0 to 1.
        double r = 3 + ritual * 9;
        raw(7, anchor, side.scale(r), up.scale(r), 4, 4, age, ritual, 0.9f * ritual, 771f, 1f);
        // Two mirrored wings, with wing set to -1 and then 1, each of 12 blades. Outer blades
        // spread farther, sit lower and are shorter.
        for (int wing = -1; wing <= 1; wing += 2)
            for (int i = 0; i < 12; i++) {
                double t = i / 11.0;
                double spread = ritual * (3 + t * 11), lift = 1.2 + Math.sin(t * Math.PI) * 4.8 - t * 2;
                Vec3 root =
                        anchor.add(side.scale(wing * spread)).add(up.scale(lift)).add(axis.scale(-1.5 - t * 2));
                Vec3 direction = unit(
                        side.scale(wing * (0.22 + t * 0.55)).add(up.scale(-1.3 - t * 0.5)).add(axis.scale(0.15)),
                        up);
                Vec3 transverse = unit(direction.cross(axis), side);
                raw(
                        3,
                        root,
                        transverse.scale(0.28 + (1 - t) * 0.27),
                        direction.scale(1.6 + (1 - t) * 1.6),
                        4,
                        4,
                        age,
                        ritual,
                        ritual * 0.72f,
                        810 + i + wing * 17,
                        1f);
            }
        // Twenty shards circle the anchor and turn slowly with age. Their ring radius shrinks from
        // 1.3r to 0.8r as ritual rises.
        for (int i = 0; i < 20; i++) {
            double angle = i * Math.PI / 10 + age * 0.006;
            Vec3 radial = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 at =
                    anchor
                            .add(radial.scale(r * (0.8 + 0.5 * (1 - ritual))))
                            .add(axis.scale(Math.sin(angle * 3 + age * 0.05) * 2));
            raw(
                    15,
                    at,
                    unit(axis.cross(radial), up).scale(0.18 + ritual * 0.2),
                    radial.scale(0.7 + ritual * 1.2),
                    4,
                    4,
                    age,
                    ritual,
                    ritual,
                    i * 71,
                    1f);
        }
    }

    /**
     * Turns one cast into instances. The packet's move selects the effect family and the cue
     * selects its phase; some exact seed values select special variants. The cast radius is
     * floored at 0.5.
     */
    private static void compose(PaimonFxCast c) {
        int move = c.packet().move(), cue = c.cue();
        Vec3 a = c.from(), b = c.to(), dir = unit(b.subtract(a), new Vec3(0, 0, 1));
        double age = c.age(), p = c.progress(), r = Math.max(0.5, c.radius());
        // Across most moves, cue 2 triggers an impact or detonation at the start point, each with
        // a move-specific minimum radius.
        switch (move) {
            case 0 -> {
                double rr = Math.max(2, r);
                // The crescent lies near ground height for cue 2 and is raised about a block
                // otherwise.
                ground(c, 0, a.add(0, cue == 2 ? 0.16 : 1.13, 0), dir, rr * 1.32, rr * 1.32, 1, 0);
                if (cue == 2) object(c, 10, a.add(flat(dir).scale(rr * 0.65)).add(0, 1.1, 0), rr * 0.5, rr * 0.5, 0.7f, 7);
            }
            case 1 -> {
                if (cue == 2) {
                    impact(c, a, Math.max(4, r), 17);
                    break;
                }
                // The fall fraction reaches 1 four age units before the packet duration ends. The
                // divisor is at least 1, so short packets do not divide by zero or a negative
                // number.
                double fall = Mth.clamp(
                        age / Math.max(1, c.packet().duration() - 4), 0, 1);
                // For cue 3, the head eases along the path by f²(0.45+0.55f). For example, f = 0.5
                // gives about 0.18 of the way, and f = 1 gives the full way.
                Vec3 head = cue == 3 ? a.lerp(b, fall * fall * (0.45 + 0.55 * fall)) : a;
                // The blade length is three times the radius, clamped to 6..16.
                double len = Math.min(16, Math.max(6, r * 3));
                blade(c, head.add(0, len * 0.45, 0), head.add(0, -len * 0.55, 0), len * 0.17, 11);
                ground(c, 1, b.add(0, 0.08, 0), dir, Math.max(2, r), Math.max(2, r), 0.7f, 12);
                if (cue == 3)
                    segment(c, 2, head.add(0, len * 1.1, 0), head, len * 0.14, 0.6f, 13);
            }
            case 2 -> {
                if (cue == 2 || (cue == 4 && c.seed() >= 9000)) {
                    impact(c, a, Math.max(3, r), 24);
                } else if (cue == 1) {
                    // The fall starts at age 11 and completes at age 30. The eased position
                    // f²(2-0.72f) exceeds 1 near the end and is clamped, so the head reaches b
                    // slightly before the fall itself completes.
                    float fall = smooth((age - 11) / 19);
                    double q = Mth.clamp(fall * fall * (2.0 - fall * 0.72), 0, 1);
                    Vec3 head = a.lerp(b, q);
                    // The head fades out between ages 30 and 34, and the starting seal is shown
                    // only before age 11.
                    float fade = 1f - smooth((age - 30) / 4);
                    object(c, 4, head, 0.95, 0.95, fade, 20);
                    if (fall > 0.01)
                        segment(c, 2, head.subtract(dir.scale(4)), head, 0.5, fade * 0.8f, 21);
                    if (age < 11)
                        object(c, 1, a, 1.55, 1.55, (1f - fall) * 0.8f, 22);
                } else
                    object(c, 4, a.add(0, 1, 0), 2.4, 2.4, 0.7f, 23);
            }
            case 3 -> {
                if (cue == 2) impact(c, a, Math.max(2, r), 33);
                else if (cue == 3) {
                    double size = Math.max(0.35, r * 0.52);
                    sun(c, a, size, 31);
                    segment(c, 5, a.subtract(dir.scale(3.3)), a, size * 0.38, 0.7f, 32);
                    for (int i = 0; i < 3; i++) {
                        double angle = age * 0.045 + i * Math.PI * 2 / 3;
                        Vec3 axis = unit(dir.cross(Y), new Vec3(1, 0, 0));
                        Vec3 cross = unit(dir.cross(axis), Y);
                        Vec3 tooth = axis.scale(Math.cos(angle)).add(cross.scale(Math.sin(angle)));
                        add(
                                c,
                                15,
                                a.add(tooth.scale(size * 0.88)),
                                tooth.scale(size * 0.18),
                                dir.scale(size * 0.48),
                                0.9f,
                                36 + i);
                    }
                } else {
                    double rr = Math.max(4, r);
                    ground(c, 7, b.add(0, 0.14, 0), dir, rr, rr, 0.4f, 30);
                    for (int i = 0; i < 3; i++) {
                        double angle = i * 2.094 + age * 0.008;
                        Vec3 q = a.add(Math.cos(angle) * rr * 0.5, 1, Math.sin(angle) * rr * 0.5);
                        object(c, 11, q, rr * 0.56, rr * 0.24, 0.5f, i);
                    }
                }
            }
            // Seed 9300 with cue 2 detonates. Seeds 9100 (cue 4) and 9200 (cue 3) draw their own
            // variants and return immediately, which skips the generic sun below.
            case 4 -> {
                if (cue == 2) {
                    if (c.seed() == 9300) detonation(c, a, Math.max(10, r), false);
                    else impact(c, a, Math.max(3, r), 404);
                } else {
                    if (cue == 4 && c.seed() == 9100) {
                        // The sun grows from 18% to the full radius over 60 age units.
                        double size = r * (0.18 + 0.82 * smooth(age / 60));
                        sun(c, a, size, 400);
                        for (int i = 0; i < 3; i++) {
                            Vec3 u = new Vec3(
                                            Math.cos(i * 2.094), 0.3, Math.sin(i * 2.094))
                                    .normalize();
                            add(
                                    c,
                                    7,
                                    a,
                                    u.scale(size * 1.55),
                                    u.cross(Y).scale(size * 1.55),
                                    0.8f,
                                    i);
                        }
                        ground(c, 1, b.add(0, 0.12, 0), dir, 10.5, 10.5, 0.8f, 401);
                        return;
                    }
                    if (cue == 3 && c.seed() == 9200) {
                        Vec3 head = a.lerp(b, smooth(age / 54));
                        sun(c, head, r, 402);
                        segment(c, 5, a, head, r * 0.45, 0.85f, 403);
                        ground(c, 1, b, dir, 10.5, 10.5, 0.9f, 406);
                        return;
                    }
                    Vec3 head = cue == 3
                            ? a.lerp(b, smooth(age / Math.max(1, c.packet().duration() - 4)))
                            : a;
                    sun(c, head, Math.max(0.55, r * 0.72), 407);
                    ground(c, 1, b.add(0, 0.10, 0), dir, 1.85, 1.85, 0.85f, 408);
                }
            }
            // Each cue gets its own shape: cue 3 a wide tube, cue 4 a seal, cue 2 an impact, and
            // cue 1 a ground lane with a cloud over the midpoint.
            case 5 -> {
                if (cue == 3) {
                    segment(c, 2, a, b, Math.max(0.45, r * 1.6), 1f, 50);
                } else if (cue == 4) {
                    object(c, 1, a, Math.max(1.5, r), Math.max(1.5, r), 0.9f, 51);
                } else if (cue == 2) {
                    impact(c, a, Math.max(2.5, r), 52);
                } else if (cue == 1) {
                    Vec3 along = b.subtract(a);
                    Vec3 side = unit(along.cross(Y), new Vec3(1, 0, 0));
                    if (along.lengthSqr() > 1.0E-6)
                        add(c, 12, a.add(b).scale(0.5).add(0, 0.08, 0), side.scale(r), along.scale(0.5), 0.8f, 53);
                    object(c, 9, a.add(b).scale(0.5).add(0, r * 0.35, 0), Math.max(0.8, r * 0.5), Math.max(1, r), 0.45f, 54);
                }
            }
            case 6 -> {
                if (cue == 4) object(c, 1, a, Math.max(2, r), Math.max(2, r), 1f, 60);
                else if (cue == 3) {
                    Vec3 center = a.add(b).scale(0.5);
                    // If a and b coincide, the axis falls back to straight down.
                    Vec3 axis = unit(b.subtract(a), new Vec3(0, -1, 0));
                    // The blade grows from 12% to full length over 12 age units, starting at age
                    // 2. Seeds above 900 delay it by 1.8 units per step; seed 903, for example,
                    // starts at age 7.4.
                    double scale = 0.12 + 0.88 * smooth((age - 2 - Math.max(0, c.seed() - 900) * 1.8) / 12);
                    blade(
                            c,
                            center.subtract(axis.scale(a.distanceTo(b) * 0.5 * scale)),
                            center.add(axis.scale(a.distanceTo(b) * 0.5 * scale)),
                            0.85,
                            61);
                    if (age > 36)
                        segment(c, 2, a.subtract(axis.scale(2)), a, 0.3, 0.4f, 62);
                } else if (cue == 2) impact(c, a, Math.max(2, r), 63);
                else object(c, 10, a, 1.6, 1.6, 0.65f, 64);
            }
            case 7 -> {
                if (cue == 2) impact(c, a, Math.max(5, r), 73);
                else if (cue == 3) {
                    Vec3 middle = a.add(b).scale(0.5);
                    add(c, 8, middle.add(0, r * 0.5, 0), b.subtract(a).scale(0.5), Y.scale(r * 0.5), 1f, 71);
                } else {
                    // The blade forms over the first 18 age units. Between ages 21.5 and 43.5 it
                    // swings from vertical toward the cast direction and lengthens toward b.
                    double slam = smooth((age - 21.5) / 22),
                            form = smooth(age / 18);
                    Vec3 d = unit(Y.lerp(dir, slam), dir);
                    Vec3 root = a.subtract(d.scale(r * 0.08));
                    double length = Mth.lerp(slam, r * 1.42, Math.max(r * 1.42 * 0.86, a.distanceTo(b))) * form;
                    Vec3 tip = root.add(d.scale(length));
                    // During the last 9% of the swing, the tip is pulled onto b so the blade ends
                    // exactly on the target.
                    if (slam > 0.91)
                        tip = tip.lerp(b, smooth((slam - 0.91) / 0.09));
                    blade(c, root, tip, r * 0.18, 70);
                    object(c, 1, root, r * 0.3, r * 0.3, 0.65f, 72);
                }
            }
            // Seed 7200 with cue 2 raises a pillar; other cue 2 casts get an impact with a radius
            // of at least 7.
            case 8 -> {
                if (cue == 3 || cue == 1)
                    segment(c, 2, a, b, Math.max(1.2, r * 1.7), 1f, 80);
                else if (cue == 4) {
                    object(c, 4, a, Math.max(2, r * 0.75), Math.max(2, r * 0.75), 0.95f, 81);
                    object(c, 1, a, Math.max(3, r * 1.3), Math.max(3, r * 1.3), 0.8f, 82);
                } else if (cue == 2) {
                    if (c.seed() == 7200) pillar(c, a, Math.max(12, r));
                    else impact(c, a, Math.max(7, r), 83);
                }
            }
            case 9 -> {
                if (cue == 5) {
                    // The size holds at r/0.9 until age 24, then grows by 1.45/0.9 per age unit,
                    // with a floor of 0.3 on the growth term.
                    double size = (age < 24 ? r : Math.max(0.3, (age - 24) * 1.45)) / 0.9;
                    ground(c, 13, a.add(0, 0.2, 0), dir, size, size, 1f, 0);
                } else if (c.seed() == 9800 || c.seed() == 9801) {
                    ground(c, 1, a.add(0, 0.12, 0), dir, r, r, 1f, 0);
                    if (age >= 28 || cue == 2) {
                        segment(c, 8, a, b, r, 1f, 1);
                        object(c, 9, a.add(0, 3, 0), r, r * 2, 0.9f, 2);
                    }
                } else if (cue == 0) {
                    Vec3 along = b.subtract(a);
                    Vec3 side = unit(along.cross(Y), new Vec3(1, 0, 0));
                    add(c, 14, a.add(b).scale(0.5).add(0, -0.85, 0), side.scale(r), along.scale(0.5), 1f, 0);
                    segment(c, 3, a.add(0, 4, 0), b.add(0, 4, 0), 0.22, 0.4f, 1);
                } else if (cue == 2) {
                    impact(c, a, r, 0);
                } else {
                    segment(c, 2, a, b, r * 3.4, 1f, 0);
                    segment(c, 3, a, b, r * 0.7, 0.85f, 1);
                }
            }
            case 10 -> {
                if (cue == 3) {
                    Vec3 head = a.lerp(b, smooth(p));
                    blade(c, head.add(0, 4, 0), head.add(0, -4, 0), Math.max(0.6, r * 0.38), 102);
                    segment(c, 5, a, head, 0.5, 0.65f, 103);
                } else if (cue == 2) impact(c, a, Math.max(8, r), 105);
                else {
                    double rr = Math.max(9, r);
                    Vec3 center = a.add(0, 15, 0);
                    ground(c, 7, a.add(0, 0.1, 0), dir, rr, rr, 0.6f, 100);
                    ground(c, 1, center, dir, rr * 0.7, rr * 0.7, 0.9f, 101);
                    for (int i = 0; i < 7; i++) {
                        double angle = i * Math.PI * 2 / 7 + 0.12;
                        Vec3 q = center.add(Math.cos(angle) * rr * 0.63, Math.sin(age * 0.025 + i) * 0.35, Math.sin(angle) * rr * 0.63);
                        blade(c, q.add(0, 3.8, 0), q.add(0, -3.8, 0), 0.65, i);
                    }
                }
            }
            case 11 -> {
                if (cue == 3) {
                    // Seeds 2100 to 2111 fly for 7 age units and seeds 2400 to 2405 for 12. Other
                    // seeds use the packet duration. The flight time is floored at 1 before
                    // dividing.
                    double flight = c.seed() >= 2100 && c.seed() <= 2111 ? 7 : (c.seed() >= 2400 && c.seed() <= 2405 ? 12 : c.packet().duration());
                    Vec3 head = a.lerp(b, Mth.clamp(age / Math.max(1, flight), 0, 1));
                    blade(c, head.subtract(dir.scale(2.4)), head.add(dir.scale(1.3)), 0.6, 110);
                    segment(c, 5, a, head, 0.7, 0.7f, 111);
                } else if (cue == 2) impact(c, a, Math.max(6, r), 115);
                else {
                    // Otherwise there are three tilted seal rings stacked 24, 29 and 34 blocks
                    // above the start, each smaller than the one below, plus six slowly circling
                    // blades.
                    double rr = Math.max(12, r);
                    for (int i = 0; i < 3; i++) {
                        Vec3 center = a.add(0, 24 + i * 5, 0);
                        Vec3 normal = unit(new Vec3(i == 0 ? 0.2 : i == 1 ? -0.42 : 0.58, 0.9, i == 1 ? 0.34 : -0.2), Y);
                        Vec3 axis = unit(normal.cross(new Vec3(1, 0, 0)), new Vec3(0, 0, 1));
                        add(c, 7, center, axis.scale(rr * (0.6 - i * 0.12)), normal.cross(axis).scale(rr * (0.6 - i * 0.12)), 1f, i);
                    }
                    for (int i = 0; i < 6; i++) {
                        double angle = i * Math.PI / 3 + age * 0.003;
                        Vec3 q = a.add(Math.cos(angle) * rr * 0.4, 20 - i * 0.5, Math.sin(angle) * rr * 0.4);
                        blade(c, q.add(0, 2.8, 0), q.add(0, -2.8, 0), 0.48, i + 8);
                    }
                }
            }
        }
    }

    /**
     * Three concentric layers: a core at 40% of r, a body at r, and a slightly larger outer shell
     * at 75% alpha.
     */
    private static void sun(PaimonFxCast c, Vec3 at, double r, int salt) {
        object(c, 23, at, r * 0.4, r * 0.4, 1f, salt);
        object(c, 24, at, r, r, 1f, salt + 1);
        object(c, 25, at, r * 1.025, r * 1.025, 0.75f, salt + 2);
    }

    private static void pillar(PaimonFxCast c, Vec3 at, double radius) {
        pillar(c, at, radius, 1f);
    }

    /**
     * Vertical column effect. The envelope scales the overall fade, which lets ceremonies decay
     * the pillar independently of its own timeline.
     */
    private static void pillar(PaimonFxCast c, Vec3 at, double radius, float envelope) {
        double age = c.age();
        // The column rises with a cubic ease-out over 4 age units. Its height goes from 48 to 338,
        // and it fades between ages 72 and 110.
        double rise = 1 - Math.pow(1 - Mth.clamp(age / 4, 0, 1), 3);
        double fade = (1f - smooth((age - 72) / 38)) * envelope;
        // The width grows from 0.8 to 1.45 times the radius over the first 18 age units.
        double h = 48 + 290 * rise, w = radius * (0.80 + 0.65 * smooth(age / 18));
        object(c, 20, at.add(0, h * 0.54, 0), w * 0.27, h * 0.54, (float) fade, 800);
        object(c, 21, at.add(0, h * 0.50, 0), w, h * 0.50, (float) fade, 801);
        for (int i = 0; i < 7; i++)
            object(c, 22, at.add(0, h * 0.50, 0), w * (1.6 + i * 0.14), h * 0.50, (float) fade * 0.78f, 810 + i * 13);
        // Ring i expands over 30 units with a delay of 2i. A second set of rings rises with the
        // column to heights 20, 90 and 160 times the rise.
        for (int i = 0; i < 3; i++) {
            double q = Mth.clamp((age - i * 2) / 30, 0, 1), rr = radius * (0.4 + 4.2 * (1 - Math.pow(1 - q, 3)));
            ground(c, 6, at.add(0, 0.18 + i * 1.7, 0), new Vec3(0, 0, 1), rr, rr, (float) (fade * (1 - q)) * 0.9f, 830 + i);
            ground(c, 6, at.add(0, (20 + i * 70) * rise, 0), new Vec3(0, 0, 1), w * (2.0 + i * 0.65), w * (2.0 + i * 0.65), (float) fade * 0.52f, 840 + i);
        }
        // A horizontal shock disc is added only before age 22, expanding and fading out by then.
        blastFragments(c, at, radius, 36, 850);
        if (age < 22) {
            double q = 1 - Math.pow(1 - Mth.clamp(age / 20, 0, 1), 3);
            object(c, 25, at.add(0, 2, 0), radius * (0.5 + 4.0 * q), radius * (0.1 + 0.65 * q), (1f - smooth(age / 22)) * 0.7f, 880);
        }
    }

    /**
     * Large burst. Its radius eases from 0.12 to 1.87 times the base radius over 16 age units. The
     * death variant fades more slowly, reaches wider ground rings, and adds more lobes and
     * fragments.
     */
    private static void detonation(PaimonFxCast c, Vec3 at, double radius, boolean death) {
        double age = c.age();
        // The fade starts at age 34 and ends at 90 for death, or 84 otherwise.
        double q = 1 - Math.pow(1 - Mth.clamp(age / 16, 0, 1), 3), fade = 1f - smooth((age - 34) / (death ? 56 : 50));
        double r = radius * (0.12 + 1.75 * q);
        object(c, 23, at.add(0, r * 0.48, 0), r * 0.37, r * 0.37, 1f - smooth((age - 8) / 16), 900);
        object(c, 26, at.add(0, r * 0.43, 0), r, r * 0.72, (float) fade * 0.92f, 901);
        object(c, 25, at.add(0, r * 0.43, 0), r * 1.08, r * 0.77, (float) fade * 0.74f, 902);
        // Four ground rings are staggered by 2.5 units. Their final radius is 5.52 or 3.72 times
        // the base radius, and each ring fades as it expands.
        for (int i = 0; i < 4; i++) {
            double t = Mth.clamp((age - i * 2.5) / 42, 0, 1), rr = radius * (0.12 + (death ? 5.4 : 3.6) * (1 - Math.pow(1 - t, 3)));
            ground(c, 6, at.add(0, 0.18 + i * 1.5, 0), new Vec3(0, 0, 1), rr, rr, (float) (fade * (1 - t)) * 0.9f, 910 + i);
        }
        for (int i = 0; i < 9; i++) {
            double angle = i * 2.3999632;
            Vec3 axis = unit(new Vec3(Math.cos(angle), 0.25 + (i % 3) * 0.38, Math.sin(angle)), Y);
            Vec3 side = unit(axis.cross(Y), new Vec3(1, 0, 0));
            add(c, 22, at.add(axis.scale(radius * q * 0.9)).add(0, 2, 0), side.scale(radius * 0.2), axis.scale(radius * (0.5 + q * 1.2)), (float) fade * 0.7f, 930 + i);
        }
        // Cloud lobes are placed around the center. Smoke caps are added once age passes 12.
        for (int i = 0; i < (death ? 9 : 6); i++) {
            double angle = i * 2.3999632;
            double radial = r * (0.38 + (i % 3) * 0.09);
            double rise = r * (0.35 + (i % 4) * 0.12);
            Vec3 lobe = at.add(Math.cos(angle) * radial, rise, Math.sin(angle) * radial);
            double size = r * (0.31 + (i % 3) * 0.045);
            object(c, 26, lobe, size, size * (0.85 + (i % 2) * 0.18), (float) fade * 0.56f, 970 + i * 19);
            if (age > 12)
                object(c, 11, lobe.add(0, r * 0.12, 0), size * 1.12, size * 1.08, (float) fade * 0.36f, 1090 + i);
        }
        blastFragments(c, at, radius, death ? 64 : 40, 950);
    }

    /**
     * count ballistic fragments launched from at. Horizontal travel is speed times age/20, and the
     * height is 1 minus 4.9 times that time squared. Every fourth fragment uses kind 19 and the
     * rest use kind 10. All of them fade between ages 30 and 90.
     */
    private static void blastFragments(PaimonFxCast c, Vec3 at, double radius, int count, int salt) {
        double time = c.age() / 20.0;
        float fade = 1f - smooth((c.age() - 30) / 60);
        for (int i = 0; i < count; i++) {
            double angle = i * 2.3999632;
            double speed = radius * (0.5 + (i % 7) * 0.11);
            Vec3 dir = new Vec3(Math.cos(angle), 0.3 + (i % 6) * 0.15, Math.sin(angle)).normalize();
            Vec3 p = at.add(dir.scale(speed * time)).add(0, 1.0 - time * time * 4.9, 0);
            double size = 0.09 + radius * 0.012;
            add(
                    c,
                    i % 4 == 0 ? 19 : 10,
                    p,
                    new Vec3(Math.cos(angle), 0, -Math.sin(angle)).scale(size),
                    dir.scale(size * (2 + i % 3)),
                    fade * 0.8f,
                    salt + i);
        }
    }

    /**
     * Draws each ceremony scene within 600 blocks of the camera. Mode 2 gathers energy and then
     * detonates; mode 1 runs a long timeline that ends in a pillar. A fighting scene also fills
     * its arena with rising motes.
     */
    private static void ceremonies() {
        for (PaimonCeremonyClient.Scene scene : PaimonCeremonyClient.scenes()) {
            Vec3 at = scene.center();
            double age = scene.age();
            if (camera.distanceToSqr(at) > 600 * 600) continue;
            // The mode 2 light ramps up between ages 130 and 230, stays at full until 244, then
            // fades over 80 units. The two formulas meet at a value of 1 at age 230.
            if (scene.mode() == 2) {
                float flash = age < 230
                        ? smooth((age - 130) / 100)
                        : 1f - smooth((age - 244) / 80);
                lights.add(new Light(
                        at.add(0, 3, 0),
                        75f,
                        new Vec3(1.8, 0.025, 0.055).scale(flash)));
                // Before age 230, the core spheres grow and twelve streaks converge from 20 blocks
                // out to 2. From 230 on, a death detonation of radius 26 takes over.
                if (age < 230) {
                    float gather = smooth((age - 70) / 150);
                    double r = 1 + gather * 4;
                    raw(
                            24,
                            at.add(0, 2, 0),
                            new Vec3(r, 0, 0),
                            Y.scale(r),
                            4,
                            4,
                            (float) age,
                            gather,
                            0.82f,
                            400,
                            1f);
                    raw(
                            23,
                            at.add(0, 2, 0),
                            new Vec3(0.25 + gather * 0.7, 0, 0),
                            Y.scale(0.25 + gather * 0.7),
                            4,
                            4,
                            (float) age,
                            gather,
                            1f,
                            401,
                            1f);
                    for (int i = 0; i < 12; i++) {
                        double angle = i * 2.3999632 + age * 0.02;
                        double rr = 18 * (1 - gather) + 2;
                        Vec3 d =
                                new Vec3(Math.cos(angle), 0.3 + (i % 4) * 0.2, Math.sin(angle));
                        raw(
                                22,
                                at.add(d.scale(rr)),
                                new Vec3(0.32, 0, 0),
                                Y.scale(2f + gather * 6),
                                4,
                                4,
                                (float) age,
                                gather,
                                0.55f,
                                i * 21,
                                1f);
                    }
                } else detonation(scene.cast(230, 110, 24f), at, 26.0, true);
            } else if (scene.mode() == 1) {
                // The light brightens over the first 260 age units and fades between 610 and 700.
                // From 580, bloom briefly pushes it whiter, decaying over 14 units.
                float lightFade = 1f - smooth((age - 610) / 90);
                // compression is a sine bump over ages 555 to 580, peaking halfway. At the peak,
                // the column alpha falls from 0.7 to 0.2.
                double compression = Math.sin(Math.PI * smooth((age - 555) / 25));
                double bloom = age >= 580 ? 1 - smooth((age - 580) / 14) : 0;
                lights.add(new Light(
                        at.add(0, 2, 0),
                        62f,
                        new Vec3(
                                        1.1 + bloom * 1.7,
                                        0.025 + bloom * 0.08,
                                        0.045 + bloom * 0.04)
                                .scale(smooth(age / 260) * lightFade)));
                // The timeline windows are: gather from 32 to 192, crown from 200 to 320, release
                // from 540 to 580, and fade from 600 to 668. The column's height and width grow in
                // the gather and release windows.
                float gather = smooth((age - 32) / 160);
                float crown = smooth((age - 200) / 120);
                float release = smooth((age - 540) / 40);
                float fade = 1f - smooth((age - 600) / 68);
                double height = 3 + gather * 18 + release * 60;
                double width = 1 + gather * 2.8 + release * 8.0f;
                raw(
                        21,
                        at.add(0, height * 0.5, 0),
                        new Vec3(width, 0, 0),
                        Y.scale(height * 0.5),
                        4,
                        4,
                        (float) age,
                        crown,
                        fade * (float) (0.7 - compression * 0.5),
                        120f,
                        1f);
                for (int i = 0; i < 3; i++) {
                    double r = (5 + i * 5) * (1 + 0.18 * Math.sin(age * 0.013 + i));
                    Vec3 axis = new Vec3(
                            Math.cos(i * 2.094), 0.15, Math.sin(i * 2.094));
                    raw(
                            7,
                            at.add(0, 2 + i * 3.5, 0),
                            axis.scale(r),
                            unit(Y.cross(axis), new Vec3(0, 0, 1)).scale(r),
                            4,
                            4,
                            (float) age,
                            crown,
                            fade * gather * 0.7f,
                            i * 31,
                            1f);
                }
                // The wings open with crown. From age 604, fold pulls them in to 35% of their
                // spread and lifts them, over 56 units.
                for (int wing = -1; wing <= 1; wing += 2)
                    for (int i = 0; i < 10; i++) {
                        double t = i / 9.0;
                        double fold = smooth((age - 604) / 56);
                        double angle = scene.yaw() * Math.PI / 180;
                        Vec3 side = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                        Vec3 pos = at.add(side.scale(wing * (1 + crown * (2 + t * 13)) * (1 - fold * 0.65)))
                                .add(0, 3 + Math.sin(t * Math.PI) * 5 + fold * (3 + t * 8), 0);
                        raw(
                                3,
                                pos,
                                side.scale(0.34),
                                Y.scale(1.5 + t * 1.6),
                                4,
                                4,
                                (float) age,
                                crown,
                                fade * crown * 0.8f,
                                170 + i + wing * 20,
                                1f);
                    }
                // Each beat spawns a ring that lasts 22 units, grows from 4 to 4+4(i+1) and fades.
                // For example, the beat at 252 (i = 2) has radius 10 at age 263.
                double[] beats = {52, 142, 252, 366, 468, 548, 580};
                for (int i = 0; i < beats.length; i++) {
                    double delta = age - beats[i];
                    if (delta >= 0 && delta < 22) {
                        double q = delta / 22, r = 4 + (i + 1) * 4 * q;
                        raw(
                                6,
                                at.add(0, 0.1 + i * 0.025, 0),
                                new Vec3(r, 0, 0),
                                new Vec3(0, 0, r),
                                4,
                                2,
                                (float) delta,
                                (float) q,
                                (float) (1 - q) * 0.8f,
                                i * 43,
                                1f);
                    }
                }
                // Between ages 555 and 580, a ring collapses from 16.6 to 0.6 while a core sphere
                // grows. The ring's alpha peaks halfway through.
                if (age >= 555 && age < 580) {
                    double q = smooth((age - 555) / 25), r = 16 * (1 - q) + 0.6;
                    raw(
                            6,
                            at.add(0, 0.18, 0),
                            new Vec3(r, 0, 0),
                            new Vec3(0, 0, r),
                            4,
                            4,
                            (float) age,
                            (float) q,
                            (float) (0.75 * Math.sin(q * Math.PI)),
                            1570f,
                            1f);
                    raw(
                            23,
                            at.add(0, 2.2, 0),
                            new Vec3(0.28 + q * 0.48, 0, 0),
                            Y.scale(0.28 + q * 0.48),
                            4,
                            4,
                            (float) age,
                            (float) q,
                            (float) (q * 0.90),
                            1571f,
                            1f);
                }
                // From age 580, the pillar is drawn. After 604 its envelope decays exponentially
                // and its radius shrinks toward 35%. After 622 it lifts by 0.45 blocks per unit.
                if (age >= 580) {
                    double recession = smooth((age - 604) / 70);
                    double lift = Math.max(0, age - 622) * 0.45;
                    float releaseEnvelope =
                            (float)
                                    Math.exp(-Math.max(0, age - 604) * 0.055);
                    pillar(
                            scene.cast(580, 110, 12f),
                            at.add(0, lift, 0),
                            12.0 * (1 - recession * 0.65),
                            releaseEnvelope);
                    double delta = age - 580;
                    if (delta < 14) {
                        double q = 1 - Math.pow(1 - delta / 14, 3), r = 2 + 34 * q;
                        raw(
                                25,
                                at.add(0, 1.4, 0),
                                new Vec3(r, 0, 0),
                                Y.scale(1.4 + q * 3),
                                4,
                                2,
                                (float) delta,
                                (float) q,
                                (1f - smooth(delta / 14)) * 0.85f,
                                1580f,
                                1f);
                    }
                    float embers = 1f - smooth((age - 642) / 62);
                    for (int i = 0; i < 22; i++) {
                        double angle = i * 2.3999632 + delta * 0.006;
                        double r = 3 + (i % 7) * 1.8 + delta * 0.035;
                        Vec3 point = at.add(Math.cos(angle) * r, 1 + (i % 6) * 1.3 + delta * 0.1, Math.sin(angle) * r);
                        double size = 0.035 + (i % 4) * 0.015;
                        raw(
                                10,
                                point,
                                new Vec3(size, 0, 0),
                                Y.scale(size * 2.4),
                                4,
                                3,
                                (float) age,
                                0,
                                embers * 0.65f,
                                i * 131,
                                1f);
                    }
                }
            }
            // Arena motes are added only while the scene is fighting and the camera is within 230
            // blocks of the arena. Phase two widens the area and raises the motes higher.
            if (scene.fighting() && camera.distanceToSqr(scene.arena()) < 230 * 230) {
                double now = scene.clock(), radius = scene.phaseTwo() ? 78 : 70;
                for (int i = 0; i < 84; i++) {
                    double angle = i * 2.3999632 + now * 0.003;
                    // Taking the square root of a fraction in 0..1 spreads the motes evenly by
                    // area across the disc, rather than bunching them at the center.
                    double rr = Math.sqrt(i * 0.61803398875 % 1) * radius;
                    double cycle = (i * 0.371 + now * (0.0025 + (i % 7) * 0.0003)) % 1;
                    Vec3 pos = scene.arena()
                            .add(Math.cos(angle) * rr, 0.2 + cycle * (scene.phaseTwo() ? 32 : 24), Math.sin(angle) * rr);
                    // Each mote rises through its cycle and fades in and out with a sine. Below
                    // it, three trailing copies get smaller and fainter with each step.
                    float alpha = (float) Math.sin(cycle * Math.PI) * 0.72f;
                    double size = 0.055 + (i % 11) * 0.009;
                    raw(
                            10,
                            pos,
                            new Vec3(size, 0, 0),
                            Y.scale(size * 1.5),
                            0,
                            3,
                            (float) now,
                            0,
                            alpha,
                            i * 51,
                            1f);
                    for (int k = 1; k <= 3; k++)
                        raw(
                                10,
                                pos.add(0, -k * 0.32, 0),
                                new Vec3(size * (1 - k * 0.18), 0, 0),
                                Y.scale(size * 0.65),
                                0,
                                3,
                                (float) now,
                                0,
                                alpha * (0.38f - k * 0.07f),
                                i * 51 + k,
                                1f);
                }
            }
        }
    }

    /**
     * One instance. center is its midpoint; u and v are half-axes; w is the thickness axis from
     * raw. The scalar fields are packed into the uniform slots by pack.
     */
    private record WorldObject(
            Vec3 center,
            Vec3 u,
            Vec3 v,
            Vec3 w,
            int kind,
            int move,
            int cue,
            float age,
            float progress,
            float alpha,
            float seed,
            float detail) {}

    /**
     * Point light. The center is in world space, and the color is already scaled by intensity.
     */
    private record Light(Vec3 center, float radius, Vec3 color) {}
}
