// Stand-in for Blaze3D's render state front: state switches, the current shader and colour, and the frame's matrices.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Runs every call on the caller's thread with no render-thread check or queued call, and its
 * switches go through GlStateManager, so they do nothing without a GL context; getShaderColor
 * hands out a copy, unlike the game, whose array is live.
 */
public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    @Nullable
    private static Supplier<ShaderInstance> shader;

    private RenderSystem() {
    }

    public static void enableBlend() {
        GlStateManager.enableBlend();
    }

    public static void disableBlend() {
        GlStateManager.disableBlend();
    }

    /** Plain alpha blending: colour by source alpha, alpha accumulated over. */
    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        GlStateManager.blendFuncSeparate(source.value, dest.value, source.value, dest.value);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        GlStateManager.blendFuncSeparate(srcColor.value, dstColor.value, srcAlpha.value, dstAlpha.value);
    }

    public static void enableCull() {
        GlStateManager.enableCull();
    }

    public static void disableCull() {
        GlStateManager.disableCull();
    }

    public static void enableDepthTest() {
        GlStateManager.enableDepthTest();
    }

    public static void disableDepthTest() {
        GlStateManager.disableDepthTest();
    }

    public static void depthMask(boolean write) {
        GlStateManager.depthMask(write);
    }

    /** Kept as given; the supplier is asked for the shader only when a draw needs it. */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader == null ? null : shader.get();
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }

    /** The camera's model-view matrix for this frame, set by the launcher's frame. */
    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static void setModelViewMatrix(Matrix4f matrix) {
        MODEL_VIEW.set(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        PROJECTION.set(matrix);
    }
}
