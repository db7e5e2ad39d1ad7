// Stand-in for the game's source of vertex buffers by render type; nothing reaches a GPU, the buffers only count vertices.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** One counting buffer per render type; a batch end adds their counts to the totals drawn. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Counter> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return open.computeIfAbsent(renderType, type -> new Counter());
        }

        public void endBatch() {
            for (RenderType type : Map.copyOf(open).keySet()) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType renderType) {
            Counter counter = open.remove(renderType);
            if (counter != null) {
                drawn.merge(renderType, counter.vertices, Integer::sum);
            }
        }

        /** Vertices drawn so far with this render type, ended batches only. */
        public int drawnVertices(RenderType renderType) {
            return drawn.getOrDefault(renderType, 0);
        }

        public Map<RenderType, Integer> drawnVertices() {
            return Map.copyOf(drawn);
        }

        /** Keeps nothing of a vertex but the count. */
        private static final class Counter implements VertexConsumer {
            private int vertices;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        }
    }
}
