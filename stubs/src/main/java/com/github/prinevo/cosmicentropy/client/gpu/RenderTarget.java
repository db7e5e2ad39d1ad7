// Stand-in for the render library's offscreen target (written from the mod's calls): an FBO with colour textures and an optional depth texture.
package com.github.prinevo.cosmicentropy.client.gpu;

import org.lwjgl.opengl.GL33C;

public final class RenderTarget implements AutoCloseable {
    public final int width;
    public final int height;
    public int framebuffer;
    /** Colour textures (RGBA16F, linear filtering), attached at COLOR_ATTACHMENT0 onwards. */
    public final int[] color;
    /** Depth texture name, 0 when made without depth. */
    public int depth;

    /** depthFormat 0 means no depth; otherwise the depth texture gets exactly that internal format. Needs a GL context. */
    public RenderTarget(int width, int height, int colourAttachments, int depthFormat) {
        this.width = width;
        this.height = height;
        this.color = new int[colourAttachments];
        int previousDraw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        int previousTexture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        try {
            framebuffer = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, framebuffer);
            int[] buffers = new int[colourAttachments];
            for (int i = 0; i < colourAttachments; i++) {
                color[i] = texture(GL33C.GL_RGBA16F, GL33C.GL_RGBA, GL33C.GL_FLOAT, GL33C.GL_LINEAR);
                buffers[i] = GL33C.GL_COLOR_ATTACHMENT0 + i;
                GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, buffers[i], GL33C.GL_TEXTURE_2D, color[i], 0);
            }
            GL33C.glDrawBuffers(buffers);
            if (depthFormat != 0) {
                boolean stencil = depthFormat == GL33C.GL_DEPTH24_STENCIL8 || depthFormat == GL33C.GL_DEPTH32F_STENCIL8;
                int type = switch (depthFormat) {
                    case GL33C.GL_DEPTH24_STENCIL8 -> GL33C.GL_UNSIGNED_INT_24_8;
                    case GL33C.GL_DEPTH32F_STENCIL8 -> GL33C.GL_FLOAT_32_UNSIGNED_INT_24_8_REV;
                    case GL33C.GL_DEPTH_COMPONENT32F -> GL33C.GL_FLOAT;
                    default -> GL33C.GL_UNSIGNED_INT;
                };
                depth = texture(depthFormat, stencil ? GL33C.GL_DEPTH_STENCIL : GL33C.GL_DEPTH_COMPONENT, type, GL33C.GL_NEAREST);
                GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, stencil ? GL33C.GL_DEPTH_STENCIL_ATTACHMENT : GL33C.GL_DEPTH_ATTACHMENT,
                    GL33C.GL_TEXTURE_2D, depth, 0);
            }
            int status = GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER);
            if (status != GL33C.GL_FRAMEBUFFER_COMPLETE) {
                close();
                throw new IllegalStateException("Render target " + width + "x" + height + " incomplete: 0x" + Integer.toHexString(status));
            }
        } finally {
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, previousRead);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previousTexture);
        }
    }

    @Override
    public void close() {
        if (framebuffer != 0) {
            GL33C.glDeleteFramebuffers(framebuffer);
            framebuffer = 0;
        }
        for (int i = 0; i < color.length; i++) {
            if (color[i] != 0) {
                GL33C.glDeleteTextures(color[i]);
                color[i] = 0;
            }
        }
        if (depth != 0) {
            GL33C.glDeleteTextures(depth);
            depth = 0;
        }
    }

    private int texture(int internalFormat, int format, int type, int filter) {
        int id = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, filter);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, filter);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (java.nio.ByteBuffer) null);
        return id;
    }
}
