// Stand-in for Blaze3D's GL state layer: blend factors and the state switches, sent to GL when a context is current.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

/**
 * Calls GL straight away, unlike the game's class, which caches each switch to skip repeated GL
 * calls; without a current context every call here does nothing, and each factor enum holds only
 * two values.
 */
public final class GlStateManager {
    private GlStateManager() {
    }

    /** True when this thread has a current GL context; without one the state calls below do nothing. */
    public static boolean hasContext() {
        try {
            GL.getCapabilities();
            return GLFW.glfwGetCurrentContext() != 0L;
        } catch (IllegalStateException | LinkageError noContext) {
            return false;
        }
    }

    public static void enableBlend() {
        toggle(GL33C.GL_BLEND, true);
    }

    public static void disableBlend() {
        toggle(GL33C.GL_BLEND, false);
    }

    public static void blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
        if (hasContext()) {
            GL33C.glBlendFuncSeparate(srcColor, dstColor, srcAlpha, dstAlpha);
        }
    }

    public static void enableCull() {
        toggle(GL33C.GL_CULL_FACE, true);
    }

    public static void disableCull() {
        toggle(GL33C.GL_CULL_FACE, false);
    }

    public static void enableDepthTest() {
        toggle(GL33C.GL_DEPTH_TEST, true);
    }

    public static void disableDepthTest() {
        toggle(GL33C.GL_DEPTH_TEST, false);
    }

    public static void depthMask(boolean write) {
        if (hasContext()) {
            GL33C.glDepthMask(write);
        }
    }

    private static void toggle(int capability, boolean on) {
        if (!hasContext()) {
            return;
        }
        if (on) {
            GL33C.glEnable(capability);
        } else {
            GL33C.glDisable(capability);
        }
    }

    public enum SourceFactor {
        ONE(GL33C.GL_ONE),
        SRC_ALPHA(GL33C.GL_SRC_ALPHA);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ONE(GL33C.GL_ONE),
        ONE_MINUS_SRC_ALPHA(GL33C.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
