/*
 * Draws the veil as a full-screen shader quad. The program and quad are built lazily on the first
 * draw and rebuilt after reload marks them dirty. Each draw is bracketed by capture and restore of
 * a shared GlState. Any exception sets failed, and later draws return at once until reload is
 * called.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm.client;

import com.github.prinevo.cosmicentropy.client.gpu.GeneratedMesh;
import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL33C;

public final class VeilPainter {
	private static boolean failed, dirty;
	private static ShaderProgram shader;
	private static GeneratedMesh quad;
	private static final GlState state = new GlState();

	private VeilPainter() {}

	/**
	 * Clearing failed gives a shader that failed before another compile attempt on the next draw.
	 */
	public static void reload() {
		dirty = true;
		failed = false;
	}

	public static void draw() {
		if (failed) return;
		state.capture();
		try {
			if (dirty) {
				close();
				dirty = false;
			}
			state.prepare();
			if (shader == null) {
				shader = new ShaderProgram(path -> {
					try (InputStream in = Minecraft.getInstance().getResourceManager().open(
							ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "shaders/entropy/" + path))) {
						return new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}, "fullscreen.vert", "veil.frag", false);
				quad = GeneratedMesh.quad();
			}
			Window window = Minecraft.getInstance().getWindow();
			// The viewport uses the window's real pixel size, not the GUI-scaled size, so the quad
			// covers the whole framebuffer.
			GL33C.glViewport(0, 0, window.getWidth(), window.getHeight());
			// Depth, blending, culling, scissor and sRGB are switched off so the quad overwrites
			// every pixel as is.
			GL33C.glDisable(GL33C.GL_DEPTH_TEST);
			GL33C.glDepthMask(false);
			GL33C.glDisable(GL33C.GL_BLEND);
			GL33C.glDisable(GL33C.GL_CULL_FACE);
			GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
			GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
			GL33C.glColorMask(true, true, true, true);
			shader.use();
			shader.f("uTime", RealmClient.passageClock());
			shader.v2("uResolution", window.getWidth(), window.getHeight());
			quad.draw(1);
		} catch (Exception ex) {
			failed = true;
			LogUtils.getLogger().error("Fallen realm transition shader could not compile", ex);
			// Releases anything partly built so no half-made program stays in use.
			close();
		} finally {
			state.restore();
		}
	}

	public static void close() {
		if (shader != null) shader.close();
		if (quad != null) quad.close();
		shader = null;
		quad = null;
	}
}
