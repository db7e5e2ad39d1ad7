// Stand-in for Blaze3D's vertex builder: writes vertices in its format into a ByteBufferBuilder and builds a MeshData.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

/**
 * Writes each element at its offset in the current vertex as it is set, so an element the caller
 * never sets stays zero, whereas the game's builder throws when a vertex misses one of its
 * format's elements; an element the format lacks is skipped, as in the game.
 */
public class BufferBuilder implements VertexConsumer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ByteBufferBuilder storage;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int start;
    private int vertices;
    private int current = -1;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {
        this.storage = storage;
        this.mode = mode;
        this.format = format;
        this.start = storage.begin(this);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building");
        }
        current = storage.reserve(format.getVertexSize());
        vertices++;
        int at = slot("Position");
        if (at >= 0) {
            ByteBuffer b = storage.buffer();
            b.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = slot("Color");
        if (at >= 0) {
            storage.buffer().put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = slot("UV0");
        if (at >= 0) {
            storage.buffer().putFloat(at, u).putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts("UV1", u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts("UV2", u, v);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = slot("Normal");
        if (at >= 0) {
            storage.buffer().put(at, normalByte(x)).put(at + 1, normalByte(y)).put(at + 2, normalByte(z));
        }
        return this;
    }

    /** Ends building: null when no vertex was added, else the mesh, which its user must close. */
    @Nullable
    public MeshData build() {
        if (!building) {
            throw new IllegalStateException("Not building");
        }
        building = false;
        if (vertices == 0) {
            storage.end(this, start, false);
            return null;
        }
        int bytes = vertices * format.getVertexSize();
        ByteBuffer data = storage.buffer().slice(start, bytes).order(storage.buffer().order());
        storage.end(this, start, true);
        return new MeshData(storage, data, vertices, format, mode);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    /** Drops vertices that were never built, with a warning (a newer builder took over the same storage). */
    void clear() {
        if (building && vertices > 0) {
            LOGGER.warn("Discarding an unbuilt BufferBuilder with " + vertices + " vertices in " + format + " " + mode);
        }
        if (building) {
            building = false;
            storage.end(this, start, false);
        }
    }

    private VertexConsumer shorts(String element, int u, int v) {
        int at = slot(element);
        if (at >= 0) {
            storage.buffer().putShort(at, (short) u).putShort(at + 2, (short) v);
        }
        return this;
    }

    /** Where the element of the current vertex lies, or -1 when the format lacks it. */
    private int slot(String element) {
        if (current < 0) {
            throw new IllegalStateException("No vertex added yet");
        }
        int offset = format.offsetOf(element);
        return offset < 0 ? -1 : current + offset;
    }

    private static byte normalByte(float value) {
        return (byte) Math.round(Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
    }
}
