// Stand-in for Blaze3D's built mesh: the vertex bytes, their count, format and mode; close() frees them.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/**
 * Unlike the game's MeshData, it has no index buffer or DrawState record; count, format and mode
 * are read directly.
 */
public final class MeshData implements AutoCloseable {
    private final ByteBufferBuilder storage;
    private final ByteBuffer vertices;
    private final int vertexCount;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private boolean closed;

    MeshData(ByteBufferBuilder storage, ByteBuffer vertices, int vertexCount, VertexFormat format, VertexFormat.Mode mode) {
        this.storage = storage;
        this.vertices = vertices;
        this.vertexCount = vertexCount;
        this.format = format;
        this.mode = mode;
    }

    public ByteBuffer vertexBuffer() {
        if (closed) {
            throw new IllegalStateException("Mesh already closed");
        }
        return vertices;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            storage.meshClosed();
        }
    }
}
