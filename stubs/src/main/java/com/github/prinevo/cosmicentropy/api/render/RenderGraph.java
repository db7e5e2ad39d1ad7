// Stand-in for the render library's mesh description types (written from the mod's calls): attributes, topology, mesh.
package com.github.prinevo.cosmicentropy.api.render;

public final class RenderGraph {
    private RenderGraph() {
    }

    public enum AttributeType {
        FLOAT(4);

        public final int bytes;

        AttributeType(int bytes) {
            this.bytes = bytes;
        }
    }

    public enum Topology {
        TRIANGLES
    }

    /** One vertex attribute: shader location, component count and type, normalisation, integer input, byte offset in a vertex. */
    public record Attribute(int location, int components, AttributeType type, boolean normalized, boolean integer, int offset) {
        public int bytes() {
            return components * type.bytes;
        }
    }

    /** Indexed mesh: vertex bytes in native order and the triangle indices. */
    public record Mesh(byte[] vertices, int[] indices) {
    }
}
