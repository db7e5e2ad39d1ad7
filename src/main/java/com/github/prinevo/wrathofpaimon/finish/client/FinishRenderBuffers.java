package com.github.prinevo.wrathofpaimon.finish.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

// Reuse per-thread scratch buffers, one per owner, across builder uses.
public final class FinishRenderBuffers {
    /**
     * Per thread and per owner, so two owners, or two threads, never write into the same backing
     * storage.
     */
    private static final ThreadLocal<Map<String, ByteBufferBuilder>> BUFFERS = ThreadLocal.withInitial(HashMap::new);

    private FinishRenderBuffers() {
    }

    /**
     * Each call wraps the owner's reused storage in a new builder. Finish one builder before
     * asking for another with the same owner on that thread.
     */
    public static BufferBuilder get(String owner, VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(BUFFERS.get().computeIfAbsent(owner, ignored -> new ByteBufferBuilder(2048)),
                mode, format);
    }

    // Finish the builder and close any mesh it produced without drawing it.
    public static void discardEmptyOrUnused(BufferBuilder builder) {
        // build returns null when no vertices were written.
        MeshData mesh = builder.build();
        if (mesh != null) {
            mesh.close();
        }
    }
}
