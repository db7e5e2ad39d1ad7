// Stand-in for Blaze3D's framebuffer: a size, and once created on a GL context, an FBO with a colour and a depth texture, shown in the window and read back.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL33C;

public class RenderTarget {
    public int width;
    public int height;
    /** -1 until createBuffers() runs (0 would be the window's own framebuffer). */
    public int frameBufferId = -1;
    public final boolean useDepth;
    private int colorTextureId;
    private int depthTextureId;

    /** Holds the size only; no GL is touched until createBuffers(). */
    public RenderTarget(int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.useDepth = useDepth;
    }

    /** Makes the FBO: an RGBA8 colour texture and, with depth, a DEPTH_COMPONENT24 depth texture. Needs a GL context. */
    public void createBuffers() {
        destroyBuffers();
        colorTextureId = texture(GL33C.GL_RGBA8, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE);
        if (useDepth) {
            depthTextureId = texture(GL33C.GL_DEPTH_COMPONENT24, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_UNSIGNED_INT);
        }
        frameBufferId = GL33C.glGenFramebuffers();
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frameBufferId);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, depthTextureId, 0);
        }
        int status = GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        if (status != GL33C.GL_FRAMEBUFFER_COMPLETE) {
            destroyBuffers();
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /** New size; the GL objects, if any, are made again at that size. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (frameBufferId > 0) {
            createBuffers();
        }
    }

    public void destroyBuffers() {
        if (frameBufferId > 0) {
            GL33C.glDeleteFramebuffers(frameBufferId);
        }
        if (colorTextureId != 0) {
            GL33C.glDeleteTextures(colorTextureId);
        }
        if (depthTextureId != 0) {
            GL33C.glDeleteTextures(depthTextureId);
        }
        frameBufferId = -1;
        colorTextureId = 0;
        depthTextureId = 0;
    }

    /** Binds the FBO for drawing, and with setViewport, sets the viewport to the whole target. */
    public void bindWrite(boolean setViewport) {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) {
            GL33C.glViewport(0, 0, width, height);
        }
    }

    public void unbindWrite() {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
    }

    /** Copies the colour to the window's framebuffer at that size. */
    public void blitToScreen(int width, int height) {
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, frameBufferId);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, 0);
        GL33C.glBlitFramebuffer(0, 0, this.width, this.height, 0, 0, width, height, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
    }

    /** The colour as an image, top row first. */
    public BufferedImage readPixels() {
        int[] pixels = new int[width * height];
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, frameBufferId);
        GL33C.glReadBuffer(GL33C.GL_COLOR_ATTACHMENT0);
        GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 4);
        GL33C.glReadPixels(0, 0, width, height, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, height - 1 - y, width, 1, pixels, y * width, width);
        }
        return image;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    /** 0 when the target has no depth texture (or none was created yet). */
    public int getDepthTextureId() {
        return depthTextureId;
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (java.nio.ByteBuffer) null);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        return id;
    }
}
