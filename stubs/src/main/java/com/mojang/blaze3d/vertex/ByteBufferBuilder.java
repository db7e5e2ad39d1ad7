// Stand-in for Blaze3D's reusable vertex storage: a growing native-order buffer that builders write into and meshes read from.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int position;
    private int openMeshes;
    private BufferBuilder writer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(Math.max(capacity, 16)).order(ByteOrder.nativeOrder());
    }

    /** A new builder takes over; one still holding unbuilt vertices is cleared first. Returns where it starts. */
    int begin(BufferBuilder builder) {
        if (writer != null && writer != builder) {
            writer.clear();
        }
        writer = builder;
        return position;
    }

    /** The builder is done; its bytes from start on stay reserved only if a mesh now reads them. */
    void end(BufferBuilder builder, int start, boolean keep) {
        if (writer == builder) {
            writer = null;
        }
        if (keep) {
            openMeshes++;
        } else {
            position = start;
            if (openMeshes == 0 && writer == null) {
                position = 0;
            }
        }
    }

    /** Reserves zeroed bytes at the end and returns their offset; the storage doubles when full. */
    int reserve(int bytes) {
        if (position + bytes > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, position + bytes)).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, position);
            buffer = grown;
        }
        int offset = position;
        for (int i = 0; i < bytes; i++) {
            buffer.put(offset + i, (byte) 0);
        }
        position += bytes;
        return offset;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** A closed mesh frees its bytes; once none are open and nobody writes, the storage is reused from the start. */
    void meshClosed() {
        openMeshes = Math.max(0, openMeshes - 1);
        if (openMeshes == 0 && writer == null) {
            position = 0;
        }
    }

    @Override
    public void close() {
        buffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
        position = 0;
        openMeshes = 0;
        writer = null;
    }
}
