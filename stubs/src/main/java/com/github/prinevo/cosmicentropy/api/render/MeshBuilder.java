// Stand-in for the render library's CPU mesh builder (written from the mod's calls): float vertices and indexed triangles.
package com.github.prinevo.cosmicentropy.api.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public final class MeshBuilder {
    private final int stride;
    private final RenderGraph.Topology topology;
    private float[] floats = new float[256];
    private int floatCount;
    private int[] indices = new int[256];
    private int indexCount;

    /** Each attribute must fit inside the stride; every vertex then carries stride / 4 floats. */
    public MeshBuilder(int stride, List<RenderGraph.Attribute> attributes, RenderGraph.Topology topology) {
        if (stride <= 0 || stride % 4 != 0) {
            throw new IllegalArgumentException("Stride must be a positive multiple of 4 bytes: " + stride);
        }
        for (RenderGraph.Attribute attribute : attributes) {
            if (attribute.offset() < 0 || attribute.offset() + attribute.bytes() > stride) {
                throw new IllegalArgumentException("Attribute " + attribute + " does not fit in a " + stride + "-byte vertex");
            }
        }
        this.stride = stride;
        this.topology = topology;
    }

    public void vertex(float[] values) {
        if (values.length * 4 != stride) {
            throw new IllegalArgumentException("A vertex needs " + stride / 4 + " floats, got " + values.length);
        }
        if (floatCount + values.length > floats.length) {
            floats = Arrays.copyOf(floats, Math.max(floats.length * 2, floatCount + values.length));
        }
        System.arraycopy(values, 0, floats, floatCount, values.length);
        floatCount += values.length;
    }

    public int vertexCount() {
        return floatCount * 4 / stride;
    }

    public void triangle(int a, int b, int c) {
        if (topology != RenderGraph.Topology.TRIANGLES) {
            throw new IllegalStateException("triangle() needs TRIANGLES topology");
        }
        index(a);
        index(b);
        index(c);
    }

    /** Two triangles: a-b-c and a-c-d. */
    public void quad(int a, int b, int c, int d) {
        triangle(a, b, c);
        triangle(a, c, d);
    }

    public RenderGraph.Mesh build() {
        ByteBuffer bytes = ByteBuffer.allocate(floatCount * 4).order(ByteOrder.nativeOrder());
        bytes.asFloatBuffer().put(floats, 0, floatCount);
        return new RenderGraph.Mesh(bytes.array(), Arrays.copyOf(indices, indexCount));
    }

    private void index(int vertex) {
        if (vertex < 0 || vertex >= vertexCount()) {
            throw new IndexOutOfBoundsException("Vertex " + vertex + " of " + vertexCount());
        }
        if (indexCount == indices.length) {
            indices = Arrays.copyOf(indices, indices.length * 2);
        }
        indices[indexCount++] = vertex;
    }
}
