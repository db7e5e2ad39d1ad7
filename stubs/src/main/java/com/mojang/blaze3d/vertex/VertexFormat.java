// Stand-in for Blaze3D's vertex layout: named elements packed one after another, and the primitive modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.lwjgl.opengl.GL33C;

public final class VertexFormat {
    /** One vertex input: its attribute name in the shader, component count, GL component type and size in bytes. */
    public record Element(String name, int count, int glType, boolean normalized, int bytes) {
    }

    private final String name;
    private final List<Element> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(String name, Element... elements) {
        this.name = name;
        this.elements = List.of(elements);
        this.offsets = new int[elements.length];
        int offset = 0;
        for (int i = 0; i < elements.length; i++) {
            offsets[i] = offset;
            offset += elements[i].bytes();
        }
        this.vertexSize = offset;
    }

    public List<Element> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Byte offset of the named element inside a vertex, or -1 when the format has no such element. */
    public int offsetOf(String element) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).name().equals(element)) {
                return offsets[i];
            }
        }
        return -1;
    }

    public int offsetOf(int index) {
        return offsets[index];
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        TRIANGLES(GL33C.GL_TRIANGLES),
        TRIANGLE_STRIP(GL33C.GL_TRIANGLE_STRIP),
        TRIANGLE_FAN(GL33C.GL_TRIANGLE_FAN);

        public final int glMode;

        Mode(int glMode) {
            this.glMode = glMode;
        }
    }
}
