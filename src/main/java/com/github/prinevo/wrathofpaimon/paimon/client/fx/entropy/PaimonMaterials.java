/*
 * Loads two PNG images from the mod's assets, or from testSource when it is set, into repeating,
 * mipmapped RGBA8 GL textures, and exposes their names. If either load fails, the constructor
 * deletes whatever it has already created before rethrowing; close deletes both textures and
 * zeroes the names, so it can be called more than once.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

public final class PaimonMaterials implements AutoCloseable {
    @FunctionalInterface
    public interface Source {
        InputStream open(String path) throws IOException;
    }

    /**
     * When non-null, replaces the resource manager for both images.
     */
    public static Source testSource;
    private int texture;
    private int basalt;

    public PaimonMaterials() throws IOException {
        try {
            this.texture = load("textures/paimon_vfx/flow_engraving.png");
            this.basalt = load("textures/paimon_vfx/basalt_surface.png");
        } catch (IOException | RuntimeException failure) {
            // If the second image fails, the first texture is deleted here; basalt is still 0, so
            // close skips it.
            close();
            throw failure;
        }
    }

    private static int load(String path) throws IOException {
        try (InputStream in = testSource != null
                ? testSource.open(path)
                : Minecraft.getInstance().getResourceManager()
                        .open(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", path))) {
            var image = ImageIO.read(in);
            // ImageIO.read returns null when no installed reader recognizes the data.
            if (image == null)
                throw new IOException("Invalid Paimon material texture");
            int w = image.getWidth(), h = image.getHeight();
            // Four bytes per pixel; for example, a 64x64 image needs 16384 bytes.
            var pixels = BufferUtils.createByteBuffer(w * h * 4);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int rgba = image.getRGB(x, y);
                    // getRGB returns packed ARGB, so the bytes are reordered to R, G, B, A to
                    // match GL_RGBA with unsigned bytes; for example, 0x80FF4020 becomes FF 40 20
                    // 80. Rows go top to bottom, so the image's top row is the texture's first
                    // row.
                    pixels.put((byte) (rgba >> 16)).put((byte) (rgba >> 8)).put((byte) rgba).put((byte) (rgba >> 24));
                }
            // Resets the position to 0 so the upload reads from the first pixel to the last one
            // written.
            pixels.flip();
            int texture = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
            // Each row is a multiple of 4 bytes, so 4-byte unpack alignment adds no padding.
            GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, w, h, 0, GL33C.GL_RGBA,
                    GL33C.GL_UNSIGNED_BYTE, pixels);
            // This filter samples mip levels, so the glGenerateMipmap call below is needed or the
            // texture is incomplete.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER,
                    GL33C.GL_LINEAR_MIPMAP_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_REPEAT);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_REPEAT);
            GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D);
            return texture;
        }
    }

    public int texture() {
        return texture;
    }

    public int basalt() {
        return basalt;
    }

    @Override
    public void close() {
        if (texture != 0)
            GL33C.glDeleteTextures(texture);
        if (basalt != 0)
            GL33C.glDeleteTextures(basalt);
        basalt = 0;
        texture = 0;
    }
}
