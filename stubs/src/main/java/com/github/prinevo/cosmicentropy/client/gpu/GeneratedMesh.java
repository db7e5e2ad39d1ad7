// Stand-in for the render library's GPU mesh (written from the mod's calls): the fullscreen quad, drawn instanced.
package com.github.prinevo.cosmicentropy.client.gpu;

import org.lwjgl.opengl.GL33C;

public final class GeneratedMesh implements AutoCloseable {
    private int vertexArray;
    private int vertexBuffer;
    private final int mode;
    private final int vertices;

    private GeneratedMesh(int vertexArray, int vertexBuffer, int mode, int vertices) {
        this.vertexArray = vertexArray;
        this.vertexBuffer = vertexBuffer;
        this.mode = mode;
        this.vertices = vertices;
    }

    /**
     * A quad over the whole viewport as a 4-vertex triangle strip. Inputs: location 0 = vec2 clip-space position (-1..1),
     * location 1 = vec2 texture coordinate (0..1). Needs a GL context.
     */
    public static GeneratedMesh quad() {
        float[] data = {
            -1F, -1F, 0F, 0F,
            1F, -1F, 1F, 0F,
            -1F, 1F, 0F, 1F,
            1F, 1F, 1F, 1F,
        };
        int previous = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        int vao = GL33C.glGenVertexArrays();
        int vbo = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, data, GL33C.GL_STATIC_DRAW);
        GL33C.glEnableVertexAttribArray(0);
        GL33C.glVertexAttribPointer(0, 2, GL33C.GL_FLOAT, false, 16, 0L);
        GL33C.glEnableVertexAttribArray(1);
        GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, 16, 8L);
        GL33C.glBindVertexArray(previous);
        return new GeneratedMesh(vao, vbo, GL33C.GL_TRIANGLE_STRIP, 4);
    }

    /** Binds its own vertex array and draws with the program in use. */
    public void draw(int instances) {
        GL33C.glBindVertexArray(vertexArray);
        GL33C.glDrawArraysInstanced(mode, 0, vertices, instances);
    }

    @Override
    public void close() {
        if (vertexArray != 0) {
            GL33C.glDeleteVertexArrays(vertexArray);
            GL33C.glDeleteBuffers(vertexBuffer);
            vertexArray = 0;
            vertexBuffer = 0;
        }
    }
}
