/*
 * Runs a client-side post-processing pass after the level is drawn. It copies the bound
 * framebuffer's colour and depth into offscreen targets, then draws an environment pass, the
 * effect meshes, additive lighting, two bloom downsamples and a final composite (or the veil pass
 * alone), and blits the result back. A view matrix must be captured through beforeWorld or
 * captureWorldView before render sees the AFTER_LEVEL stage, and render drops it afterwards, so
 * every frame needs a fresh capture. GPU objects are built lazily by init while dirty is set. Any
 * exception latches failed until reload or release clears it.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy;

import com.github.prinevo.cosmicentropy.client.gpu.GeneratedMesh;
import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientEvents;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;
import com.github.prinevo.wrathofpaimon.paimon.realm.client.RealmClient;
import com.github.prinevo.wrathofpaimon.paimon.realm.client.VeilPainter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class PaimonEntropyDriver {
    /**
     * Registered on the mod bus so that every client resource reload marks the GPU objects for
     * rebuild through reload().
     */
    @EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void reloadListener(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> reload());
        }
    }

    /**
     * Prefix that init joins with a shader file name to form the resource location it reads.
     */
    private static final String ASSET = "wrathofpaimon:shaders/entropy/";
    /**
     * Snapshot of GL state taken at the start of draw and restored in its finally block, so the
     * pass leaves the caller's bindings and toggles as it found them.
     */
    private static final GlState STATE = new GlState();
    private static ShaderProgram surface;
    private static ShaderProgram down;
    private static ShaderProgram composite;
    private static ShaderProgram environment;
    private static ShaderProgram lighting;
    private static ShaderProgram passage;
    private static PaimonWorldMeshes meshes;
    private static PaimonMaterials materials;
    private static GeneratedMesh quad;
    private static RenderTarget scene;
    private static RenderTarget fx;
    private static RenderTarget base;
    private static RenderTarget half;
    private static RenderTarget quarter;
    private static RenderTarget output;
    private static RenderTarget illumination;
    /**
     * Frame built by render and read by submit. It is cleared in render's finally block and by
     * captureWorldView, so it never outlives one event.
     */
    private static EntropyFrame captured;
    /**
     * Private copy of the camera view. captureFrame refuses to run while this is null.
     */
    private static Matrix4f worldView;
    private static int depthReadFramebuffer;
    /**
     * Starts true so the first init builds every shader, mesh and texture.
     */
    private static boolean dirty = true;
    /**
     * Once set by pause, render returns before capturing until reload or release resets it.
     */
    private static boolean failed;
    /**
     * The depth format and size the current targets were built for; init rebuilds them when any of
     * these differ.
     */
    private static int depthFormat;
    private static int width;
    private static int height;
    /**
     * Incremented once per captured frame and reported by status.
     */
    private static long frames;
    private static int lastSurfaces;
    private static String error = "";
    /**
     * When non-null, replaces the resource-manager loader for shader sources in init.
     */
    public static com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram.Resources testResources;

    private PaimonEntropyDriver() {
    }

    /**
     * Has no body; calling it only triggers this class's static initialization on first use.
     */
    public static void wake() {
    }

    /**
     * Frees nothing here. It only flags a rebuild, which init performs through release on the next
     * drawn frame, and clears the failure so that frame is attempted.
     */
    public static void reload() {
        dirty = true;
        failed = false;
        error = "";
        VeilPainter.reload();
    }

    public static void beforeWorld(Matrix4f view) {
        PaimonClientEvents.ensureWorld();
        RealmClient.prepareFrame();
        captureWorldView(view);
    }

    public static void beforeWorld(PoseStack pose) {
        PaimonClientEvents.ensureWorld();
        RealmClient.prepareFrame();
        captureWorldView(pose.last().pose());
    }

    /**
     * Copies the matrix so later changes by the caller's pose stack don't alter the stored view,
     * and discards any frame built from an older view.
     */
    public static void captureWorldView(Matrix4f view) {
        worldView = new Matrix4f(view);
        captured = null;
    }

    /**
     * Pre-increments frames, so the first captured frame is numbered 1.
     */
    public static EntropyFrame captureFrame(RenderLevelStageEvent event, long tick, int w, int h) {
        if (worldView == null)
            throw new IllegalStateException("World camera hook did not run");
        Vec3 p = event.getCamera().getPosition();
        return new EntropyFrame(worldView, event.getProjectionMatrix(), p.x, p.y, p.z, tick,
                event.getPartialTick().getGameTimeDeltaPartialTick(false), w, h, ++frames);
    }

    /**
     * Early returns for other stages or a missing level happen before the try, so a view captured
     * then is kept for a later AFTER_LEVEL event.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        var mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        var target = mc.getMainRenderTarget();
        try {
            // Checked inside the try so the finally block still drops the view captured for this
            // frame.
            if (failed)
                return;
            captured = captureFrame(event, mc.level.getGameTime(), target.width, target.height);
            submit();
        } catch (Exception ex) {
            pause(ex);
        } finally {
            captured = null;
            worldView = null;
        }
    }

    private static void submit() {
        // Draws only when a capture exists, nothing has failed, and at least one of casts,
        // ceremony or realm is active; with none active the frame passes through untouched.
        if (captured == null || failed || !PaimonVfxClient.hasCasts() && !PaimonCeremonyClient.active() && !RealmClient.active())
            return;
        var mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        // Whatever framebuffer is bound now is the one the finished image is blitted back into.
        int target = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
        int depth = mc.getMainRenderTarget().getDepthTextureId();
        // Another framebuffer is bound: use its depth attachment (negative marks a renderbuffer)
        if (target != mc.getMainRenderTarget().frameBufferId && target != 0) {
            // If the attachment is neither a texture nor a renderbuffer, depth keeps the main
            // target's depth texture.
            int type = GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_DRAW_FRAMEBUFFER,
                    GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (type == GL33C.GL_TEXTURE)
                depth = GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_DRAW_FRAMEBUFFER,
                        GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            else if (type == GL33C.GL_RENDERBUFFER)
                depth = -1;
        }
        // Encoding for draw: a positive value is a depth texture name, a negative value means the
        // depth is a renderbuffer on target, and zero means there is no depth, so a cleared far
        // depth is used.
        int sourceDepth = depth;
        try {
            draw(captured, target, sourceDepth, FallenRealm.contains(mc.level), RealmClient.centerX(), RealmClient.centerZ(), RealmClient.age(),
                    RealmClient.veil());
            // Reported only after draw returns normally; a thrown draw goes to pause instead.
            RealmClient.realmFramePresented();
        } catch (Exception ex) {
            pause(ex);
        }
    }

    /**
     * Latches the failure and keeps its text for status, so a broken shader is logged once instead
     * of every frame.
     */
    private static void pause(Exception ex) {
        failed = true;
        error = ex.toString();
        LogUtils.getLogger().error("Paimon Entropy rendering failed. /paimonvfx reload retries; /paimonvfx status shows details.", ex);
    }

    public static void draw(EntropyFrame frame, int framebuffer, int sourceDepth, boolean realm, double centerX, double centerZ,
            float age, float veil) throws Exception {
        // On contexts without GL 3.3 but with ARB sampler objects, the sampler bindings of units 0
        // to 7 are saved here, because texture() unbinds samplers, and they are rebound in the
        // finally block.
        int[] extensionSamplers = null;
        if (!GL.getCapabilities().OpenGL33 && GL.getCapabilities().GL_ARB_sampler_objects) {
            int previousActive = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
            extensionSamplers = new int[8];
            for (int i = 0; i < 8; i++) {
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
                extensionSamplers[i] = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            }
            GL33C.glActiveTexture(previousActive);
        }
        STATE.capture();
        try {
            STATE.prepare();
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer);
            // The destination's first draw buffer is both the colour source for the scene copy and
            // the buffer the final blit writes back to.
            int destinationColor = GL33C.glGetInteger(GL33C.GL_DRAW_BUFFER0);
            // Defaults used when sourceDepth is 0: a 24-bit depth format at the frame's size.
            int format = GL33C.GL_DEPTH_COMPONENT24;
            int depthWidth = frame.width();
            int depthHeight = frame.height();
            // The real depth format and extent are read so init can build targets in the same
            // format, since GL only blits depth between matching formats.
            if (sourceDepth > 0) {
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, sourceDepth);
                format = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_INTERNAL_FORMAT);
                depthWidth = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_WIDTH);
                depthHeight = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_HEIGHT);
            } else if (sourceDepth < 0) {
                // The renderbuffer name is read from the destination bound just above, and the
                // previous renderbuffer binding is put back after the query.
                final int rb = GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT,
                        GL33C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                final int previous = GL33C.glGetInteger(GL33C.GL_RENDERBUFFER_BINDING);
                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, rb);
                format = GL33C.glGetRenderbufferParameteri(GL33C.GL_RENDERBUFFER, GL33C.GL_RENDERBUFFER_INTERNAL_FORMAT);
                depthWidth = GL33C.glGetRenderbufferParameteri(GL33C.GL_RENDERBUFFER, GL33C.GL_RENDERBUFFER_WIDTH);
                depthHeight = GL33C.glGetRenderbufferParameteri(GL33C.GL_RENDERBUFFER, GL33C.GL_RENDERBUFFER_HEIGHT);
                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, previous);
            }
            // After this call width and height equal the frame size, and every target's depth
            // format equals format.
            init(frame.width(), frame.height(), format);
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glColorMask(true, true, true, true);
            GL33C.glDepthMask(true);

            // A 1:1 copy of the destination colour into scene.
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, framebuffer);
            GL33C.glReadBuffer(destinationColor);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, scene.framebuffer);
            GL33C.glDrawBuffer(GL33C.GL_COLOR_ATTACHMENT0);
            GL33C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
            if (sourceDepth > 0) {
                // The read framebuffer is created once and reused. Both depth attachment points
                // are emptied first so that a texture attached at the other point in an earlier
                // frame can't linger when the format changes.
                if (depthReadFramebuffer == 0)
                    depthReadFramebuffer = GL33C.glGenFramebuffers();
                GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, depthReadFramebuffer);
                GL33C.glDrawBuffer(GL33C.GL_NONE);
                GL33C.glFramebufferTexture2D(GL33C.GL_READ_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT,
                        GL33C.GL_TEXTURE_2D, 0, 0);
                GL33C.glFramebufferTexture2D(GL33C.GL_READ_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT,
                        GL33C.GL_TEXTURE_2D, 0, 0);
                // Packed depth-stencil formats must attach at the depth-stencil point, for example
                // DEPTH24_STENCIL8; plain depth formats such as DEPTH_COMPONENT24 use the depth
                // point.
                final int attachment = format == GL33C.GL_DEPTH24_STENCIL8 || format == GL33C.GL_DEPTH32F_STENCIL8
                        ? GL33C.GL_DEPTH_STENCIL_ATTACHMENT
                        : GL33C.GL_DEPTH_ATTACHMENT;
                GL33C.glFramebufferTexture2D(GL33C.GL_READ_FRAMEBUFFER, attachment,
                        GL33C.GL_TEXTURE_2D, sourceDepth, 0);
                GL33C.glReadBuffer(GL33C.GL_NONE);
                if (GL33C.glCheckFramebufferStatus(GL33C.GL_READ_FRAMEBUFFER)
                        != GL33C.GL_FRAMEBUFFER_COMPLETE)
                    throw new IllegalStateException("World depth framebuffer is incomplete");
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, scene.framebuffer);
                // Depth blits must use NEAREST. Reading the source's own extent lets a differently
                // sized depth texture be scaled onto the frame size.
                GL33C.glBlitFramebuffer(0, 0, depthWidth, depthHeight, 0, 0, width, height,
                        GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);
            } else if (sourceDepth < 0) {
                GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, framebuffer);
                GL33C.glBlitFramebuffer(0, 0, depthWidth, depthHeight, 0, 0, width, height,
                        GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);
            } else {
                // The draw framebuffer is still scene, so its depth is cleared to 1, the far
                // plane.
                GL33C.glClearBufferfv(GL33C.GL_DEPTH, 0, new float[] { 1F });
            }
            fullscreen(base);
            // fullscreen turned depth off; here it is re-enabled with ALWAYS and writes on, so
            // every quad fragment passes and writes base's depth.
            GL33C.glEnable(GL33C.GL_DEPTH_TEST);
            GL33C.glDepthFunc(GL33C.GL_ALWAYS);
            GL33C.glDepthMask(true);
            environment.use();
            texture(environment, "uScene", 0, scene.color[0]);
            texture(environment, "uDepth", 1, scene.depth);
            texture(environment, "uFlow", 2, materials.texture());
            texture(environment, "uBasalt", 3, materials.basalt());
            environment.matrix("uInvVP", new Matrix4f(frame.inverseViewProjection()));
            environment.matrix("uVP", new Matrix4f(frame.viewProjection()));
            // The camera is given relative to the realm centre in x and z and to height 64 in y;
            // for example, a camera at y 70 yields 6.
            environment.v3("uCamera", (float) (frame.cameraX() - centerX), (float) (frame.cameraY() - 64), (float) (frame.cameraZ() - centerZ));
            // Scales age by 1/20; for example, an age of 40 gives uTime 2.0.
            environment.f("uTime", age / 20F);
            environment.i("uRealm", realm ? 1 : 0);
            quad.draw(1);

            // Copies base's depth, written by the environment pass, into fx before the effect
            // meshes are drawn there.
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, base.framebuffer);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, fx.framebuffer);
            GL33C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);
            fullscreen(fx);
            // fx colour is cleared to transparent so it holds only the effect meshes, blended as
            // premultiplied alpha (ONE, ONE_MINUS_SRC_ALPHA).
            GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, new float[] { 0, 0, 0, 0 });
            GL33C.glEnable(GL33C.GL_BLEND);
            GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD);
            GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA,
                    GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
            // The returned count is kept for status. The height argument is 64 minus the camera y;
            // for example, a camera at y 70 gives -6.
            lastSurfaces = PaimonEntropyRenderer.drawDirect(frame, surface, meshes, base.depth, materials.texture(),
                    realm, (float) (64 - frame.cameraY()), centerX, centerZ, age, veil);
            fullscreen(illumination);
            GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, new float[] { 0, 0, 0, 0 });
            GL33C.glEnable(GL33C.GL_BLEND);
            // Lighting accumulates purely additively into the cleared illumination target.
            GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE,
                    GL33C.GL_ONE, GL33C.GL_ONE);
            PaimonEntropyRenderer.drawLighting(frame, lighting, quad, base.depth);
            // Two-step bloom chain: fx into half with prefilter and the realm glow flag, then half
            // into quarter with neither.
            blur(fx, half, 1, realm);
            blur(half, quarter, 0, false);
            fullscreen(output);
            final float crossingClock = RealmClient.passageClock();
            // At a veil of 0.9999 or more, the veil shader alone fills output and the scene is not
            // composited.
            if (veil >= 0.9999F) {
                passage.use();
                passage.f("uTime", crossingClock);
                passage.v2("uResolution", width, height);
                quad.draw(1);
            } else {
                composite.use();
                texture(composite, "uScene", 0, base.color[0]);
                texture(composite, "uEffects", 1, fx.color[0]);
                texture(composite, "uNearBloom", 2, half.color[0]);
                texture(composite, "uFarBloom", 3, quarter.color[0]);
                texture(composite, "uLighting", 4, illumination.color[0]);
                composite.f("uVeil", veil);
                composite.f("uClock", crossingClock);
                composite.v2("uResolution", width, height);
                composite.v2("uInvResolution", 1F / width, 1F / height);
                quad.draw(1);
            }
            // The finished image goes back to the caller's framebuffer and its original draw
            // buffer.
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, output.framebuffer);
            GL33C.glReadBuffer(GL33C.GL_COLOR_ATTACHMENT0);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL33C.glDrawBuffer(destinationColor);
            GL33C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
            // A successful frame clears the error text that status reports.
            error = "";
        } finally {
            // Runs even when a pass throws, so GL state and the saved sampler bindings are
            // restored before pause records the failure.
            STATE.restore();
            if (extensionSamplers != null)
                for (int i = 0; i < 8; i++)
                    GL33C.glBindSampler(i, extensionSamplers[i]);
        }
    }

    private static void init(int w, int h, int depth) throws Exception {
        // dirty is cleared before anything is built, so a throwing build is not retried until
        // reload sets it again. The meshes are built from surface, so surface must exist first.
        if (dirty) {
            release();
            dirty = false;
            // The default loader reads ASSET plus the file name as UTF-8 text from the resource
            // manager.
            var resources = (com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram.Resources) path -> {
                try (InputStream in = Minecraft.getInstance().getResourceManager()
                        .open(ResourceLocation.parse(ASSET + path))) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            };
            if (testResources != null)
                resources = testResources;
            surface = new ShaderProgram(resources, "attack.vert", "attack.frag", false);
            meshes = new PaimonWorldMeshes(surface);
            materials = new PaimonMaterials();
            lighting = new ShaderProgram(resources, "fullscreen.vert", "lighting.frag", false);
            down = new ShaderProgram(resources, "fullscreen.vert", "bloom.frag", false);
            passage = new ShaderProgram(resources, "fullscreen.vert", "veil.frag", false);
            composite = new ShaderProgram(resources, "fullscreen.vert", "composite.frag", false);
            environment = new ShaderProgram(resources, "fullscreen.vert", "caldera.frag", false);
            quad = GeneratedMesh.quad();
        }
        // A window resize (for example 1920x1080 to 1280x720) or a new depth format closes every
        // target so the block below rebuilds them.
        if (scene != null && (w != width || h != height || depth != depthFormat)) {
            closeTargets();
        }
        if (scene == null) {
            width = w;
            height = h;
            depthFormat = depth;
            scene = new RenderTarget(w, h, 1, depth);
            base = new RenderTarget(w, h, 1, depth);
            fx = new RenderTarget(w, h, 1, depth);
            illumination = new RenderTarget(w, h, 1, 0);
            // Half and quarter sizes are floored and clamped to 1; for example, a width of 1921
            // gives 960 and 480, and a height of 1 gives 1 for both.
            half = new RenderTarget(Math.max(1, w / 2), Math.max(1, h / 2), 1, 0);
            quarter = new RenderTarget(Math.max(1, w / 4), Math.max(1, h / 4), 1, 0);
            output = new RenderTarget(w, h, 1, 0);
        }
    }

    /**
     * Binds the target for both reading and drawing, sizes the viewport to it and turns off depth,
     * blending, culling, scissor and sRGB. Callers re-enable blending or depth afterwards as they
     * need.
     */
    private static void fullscreen(RenderTarget t) {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, t.framebuffer);
        GL33C.glDrawBuffer(GL33C.GL_COLOR_ATTACHMENT0);
        GL33C.glViewport(0, 0, t.width, t.height);
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GL33C.glDepthMask(false);
        GL33C.glDisable(GL33C.GL_BLEND);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glColorMask(true, true, true, true);
        GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
    }

    /**
     * Unbinds any sampler object on the unit so the texture's own filter and wrap settings apply.
     * The uniform is set on the current program, so every caller calls use() first.
     */
    private static void texture(ShaderProgram p, String name, int unit, int texture) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        if (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects)
            GL33C.glBindSampler(unit, 0);
        p.i(name, unit);
    }

    /**
     * Samples from and steps by the destination's texel size; for example, a half target of
     * 960x540 gives a uStep of 1/960 by 1/540. base's colour is bound as the realm colour on unit
     * 1 in every call.
     */
    private static void blur(RenderTarget from, RenderTarget to, int prefilter, boolean realm) {
        fullscreen(to);
        down.use();
        texture(down, "uInput", 0, from.color[0]);
        down.i("uPrefilter", prefilter);
        down.i("uRealmGlow", realm ? 1 : 0);
        texture(down, "uRealmColor", 1, base.color[0]);
        down.v2("uStep", 1F / to.width, 1F / to.height);
        quad.draw(1);
    }

    /**
     * Null entries are skipped, and every field is nulled afterwards, so init sees scene as null
     * and rebuilds all of them.
     */
    private static void closeTargets() {
        for (var t : new RenderTarget[] { scene, base, fx, half, quarter, output, illumination })
            if (t != null)
                t.close();
        illumination = output = quarter = half = fx = base = scene = null;
    }

    /**
     * Frees every GPU object this class owns, drops the current capture, clears the failure and
     * sets dirty, so the next init rebuilds from scratch.
     */
    public static void release() {
        captured = null;
        worldView = null;
        failed = false;
        if (depthReadFramebuffer != 0) {
            GL33C.glDeleteFramebuffers(depthReadFramebuffer);
            depthReadFramebuffer = 0;
        }
        closeTargets();
        if (meshes != null)
            meshes.close();
        if (materials != null)
            materials.close();
        if (lighting != null)
            lighting.close();
        meshes = null;
        materials = null;
        lighting = null;
        if (surface != null)
            surface.close();
        if (down != null)
            down.close();
        if (passage != null)
            passage.close();
        if (composite != null)
            composite.close();
        if (environment != null)
            environment.close();
        if (quad != null)
            quad.close();
        passage = null;
        environment = null;
        composite = null;
        down = null;
        surface = null;
        quad = null;
        dirty = true;
    }

    public static String status() {
        return "Paimon Entropy: casts=" + PaimonVfxClient.snapshot().size() + ", surfaces=" + lastSurfaces + ", worldFrames="
                + frames + ", realm=" + RealmClient.active() + ", error=" + (error.isBlank() ? "none" : error);
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register((LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.literal("paimonvfx")
                .then(Commands.literal("status").executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal(status()), false);
                    return 1;
                }))
                .then(Commands.literal("reload").executes(c -> {
                    reload();
                    c.getSource().sendSuccess(() -> Component.literal("Paimon shaders will reload on the next world frame."), false);
                    return 1;
                })));
    }
}
