// Stand-in for the render library's GL state guard (written from the mod's calls): capture the host's state, set a baseline, restore it exactly.
package com.github.prinevo.cosmicentropy.client.gpu;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

public final class GlState {
    private static final int UNITS = 8;
    private static final int DRAW_BUFFERS = 8;
    private static final int[] SWITCHES = {
        GL33C.GL_DEPTH_TEST, GL33C.GL_BLEND, GL33C.GL_CULL_FACE, GL33C.GL_SCISSOR_TEST, GL33C.GL_FRAMEBUFFER_SRGB,
    };

    private boolean captured;
    private int drawFramebuffer;
    private int readFramebuffer;
    private int readBuffer;
    private final int[] drawBuffers = new int[DRAW_BUFFERS];
    private int drawBufferCount;
    private final int[] viewport = new int[4];
    private final boolean[] switches = new boolean[SWITCHES.length];
    private int depthFunc;
    private boolean depthMask;
    private final int[] colorMask = new int[4];
    private int blendEquationRgb;
    private int blendEquationAlpha;
    private int blendSrcRgb;
    private int blendDstRgb;
    private int blendSrcAlpha;
    private int blendDstAlpha;
    private int program;
    private int vertexArray;
    private int arrayBuffer;
    private int elementBuffer;
    private int activeTexture;
    private final int[] textures = new int[UNITS];
    private final int[] samplers = new int[UNITS];
    private boolean hasSamplers;
    private int unpackAlignment;

    /** No GL is touched until capture(). */
    public GlState() {
    }

    public void capture() {
        drawFramebuffer = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        readFramebuffer = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        readBuffer = GL33C.glGetInteger(GL33C.GL_READ_BUFFER);
        drawBufferCount = Math.min(DRAW_BUFFERS, GL33C.glGetInteger(GL33C.GL_MAX_DRAW_BUFFERS));
        for (int i = 0; i < drawBufferCount; i++) {
            drawBuffers[i] = GL33C.glGetInteger(GL33C.GL_DRAW_BUFFER0 + i);
        }
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
        for (int i = 0; i < SWITCHES.length; i++) {
            switches[i] = GL33C.glIsEnabled(SWITCHES[i]);
        }
        depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC);
        depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
        GL33C.glGetIntegerv(GL33C.GL_COLOR_WRITEMASK, colorMask);
        blendEquationRgb = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_RGB);
        blendEquationAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_ALPHA);
        blendSrcRgb = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB);
        blendDstRgb = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
        blendSrcAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA);
        blendDstAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
        program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        vertexArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        arrayBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
        elementBuffer = GL33C.glGetInteger(GL33C.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        activeTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        hasSamplers = GL.getCapabilities().OpenGL33;
        for (int i = 0; i < UNITS; i++) {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
            textures[i] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            if (hasSamplers) {
                samplers[i] = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            }
        }
        GL33C.glActiveTexture(activeTexture);
        unpackAlignment = GL33C.glGetInteger(GL33C.GL_UNPACK_ALIGNMENT);
        captured = true;
    }

    /** Baseline: no depth, blend, cull, scissor or sRGB; all colours written, depth not; add blending of ONE/ZERO; unit 0; no program. */
    public void prepare() {
        for (int capability : SWITCHES) {
            GL33C.glDisable(capability);
        }
        GL33C.glColorMask(true, true, true, true);
        GL33C.glDepthMask(false);
        GL33C.glDepthFunc(GL33C.GL_LEQUAL);
        GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD);
        GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ZERO, GL33C.GL_ONE, GL33C.GL_ZERO);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
        GL33C.glUseProgram(0);
    }

    /** Puts back everything capture() saw; does nothing if nothing was captured. */
    public void restore() {
        if (!captured) {
            return;
        }
        captured = false;
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, readFramebuffer);
        GL33C.glReadBuffer(readBuffer);
        int count = drawBufferCount;
        while (count > 1 && drawBuffers[count - 1] == GL33C.GL_NONE) {
            count--;
        }
        if (drawFramebuffer == 0 || count == 1) {
            GL33C.glDrawBuffer(drawBuffers[0]);
        } else {
            int[] buffers = new int[count];
            System.arraycopy(drawBuffers, 0, buffers, 0, count);
            GL33C.glDrawBuffers(buffers);
        }
        GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        for (int i = 0; i < SWITCHES.length; i++) {
            if (switches[i]) {
                GL33C.glEnable(SWITCHES[i]);
            } else {
                GL33C.glDisable(SWITCHES[i]);
            }
        }
        GL33C.glDepthFunc(depthFunc);
        GL33C.glDepthMask(depthMask);
        GL33C.glColorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
        GL33C.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
        GL33C.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vertexArray);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, arrayBuffer);
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
        for (int i = 0; i < UNITS; i++) {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textures[i]);
            if (hasSamplers) {
                GL33C.glBindSampler(i, samplers[i]);
            }
        }
        GL33C.glActiveTexture(activeTexture);
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, unpackAlignment);
    }
}
