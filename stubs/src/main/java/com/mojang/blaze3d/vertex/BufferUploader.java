// Stand-in for Blaze3D's mesh drawer: draws a built mesh with the current shader (real GL when a context is current), counts it, frees it.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.lwjgl.opengl.GL33C;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

public final class BufferUploader {
    private static final int MAX_ATTRIBUTES = 16;
    private static int vertexArray;
    private static int vertexBuffer;
    private static long draws;
    private static long verticesDrawn;

    private BufferUploader() {
    }

    /**
     * Uploads the vertices and draws them with the shader from RenderSystem.setShader: each format element feeds the shader
     * input of the same name (Position, Color, ...), and the uniforms ModelViewMat, ProjMat and ColorModulator are set when the
     * shader has them. Without a GL context the mesh is only counted. The mesh is closed either way.
     */
    public static void drawWithShader(MeshData mesh) {
        try {
            draws++;
            verticesDrawn += mesh.vertexCount();
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.drawn("mesh " + mesh.format() + " " + mesh.mode().name().toLowerCase() + " " + mesh.vertexCount() + " vertices" + client.stagePlace(mesh));
            }
            if (GlStateManager.hasContext()) {
                draw(mesh);
            }
        } finally {
            mesh.close();
        }
    }

    public static long draws() {
        return draws;
    }

    public static long verticesDrawn() {
        return verticesDrawn;
    }

    private static void draw(MeshData mesh) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            throw new IllegalStateException("No shader set before drawing " + mesh.format());
        }
        int program = shader.getId();
        GL33C.glUseProgram(program);
        float[] matrix = new float[16];
        GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ModelViewMat"), false, RenderSystem.getModelViewMatrix().get(matrix));
        GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ProjMat"), false, RenderSystem.getProjectionMatrix().get(matrix));
        GL33C.glUniform4fv(GL33C.glGetUniformLocation(program, "ColorModulator"), RenderSystem.getShaderColor());

        if (vertexArray == 0) {
            vertexArray = GL33C.glGenVertexArrays();
            vertexBuffer = GL33C.glGenBuffers();
        }
        GL33C.glBindVertexArray(vertexArray);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vertexBuffer);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, mesh.vertexBuffer(), GL33C.GL_STREAM_DRAW);
        for (int i = 0; i < MAX_ATTRIBUTES; i++) {
            GL33C.glDisableVertexAttribArray(i);
        }
        VertexFormat format = mesh.format();
        List<VertexFormat.Element> elements = format.getElements();
        for (int i = 0; i < elements.size(); i++) {
            VertexFormat.Element element = elements.get(i);
            int location = GL33C.glGetAttribLocation(program, element.name());
            if (location >= 0) {
                GL33C.glEnableVertexAttribArray(location);
                GL33C.glVertexAttribPointer(location, element.count(), element.glType(), element.normalized(),
                    format.getVertexSize(), format.offsetOf(i));
            }
        }
        GL33C.glDrawArrays(mesh.mode().glMode, 0, mesh.vertexCount());
        GL33C.glBindVertexArray(0);
    }
}
