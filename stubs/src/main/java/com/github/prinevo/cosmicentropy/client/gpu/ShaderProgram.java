// Stand-in for the render library's GLSL program (written from the mod's calls): sources from a loader, uniforms by name.
package com.github.prinevo.cosmicentropy.client.gpu;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

import com.mojang.blaze3d.shaders.Program;

public final class ShaderProgram implements AutoCloseable {
    /** Reads a shader source by its path. */
    @FunctionalInterface
    public interface Resources {
        String read(String path) throws IOException;
    }

    private final String name;
    private final Map<String, Integer> locations = new HashMap<>();
    private final float[] matrix = new float[16];
    private int program;

    /** Loads, compiles and links both stages; throws when a source is missing or GL rejects it. With validate, also asks GL to validate the program. */
    public ShaderProgram(Resources resources, String vertexPath, String fragmentPath, boolean validate) throws IOException {
        this.name = vertexPath + " + " + fragmentPath;
        String vertex = resources.read(vertexPath);
        String fragment = resources.read(fragmentPath);
        if (vertex == null || fragment == null) {
            throw new IOException("Missing shader source for " + name);
        }
        program = Program.link(name, vertex, fragment);
        if (validate) {
            GL33C.glValidateProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_VALIDATE_STATUS) == GL33C.GL_FALSE) {
                String log = GL33C.glGetProgramInfoLog(program);
                close();
                throw new IllegalStateException("Shader program " + name + " did not validate: " + log.strip());
            }
        }
    }

    public void use() {
        GL33C.glUseProgram(program);
    }

    /** The uniform's location (-1 when the program has none by that name); an array's base name gives element 0. */
    public int location(String uniform) {
        return locations.computeIfAbsent(uniform, n -> GL33C.glGetUniformLocation(program, n));
    }

    public void matrix(String uniform, Matrix4f value) {
        GL33C.glUniformMatrix4fv(location(uniform), false, value.get(matrix));
    }

    public void v2(String uniform, float x, float y) {
        GL33C.glUniform2f(location(uniform), x, y);
    }

    public void v3(String uniform, float x, float y, float z) {
        GL33C.glUniform3f(location(uniform), x, y, z);
    }

    public void f(String uniform, float value) {
        GL33C.glUniform1f(location(uniform), value);
    }

    public void i(String uniform, int value) {
        GL33C.glUniform1i(location(uniform), value);
    }

    @Override
    public void close() {
        if (program != 0) {
            GL33C.glDeleteProgram(program);
            program = 0;
            locations.clear();
        }
    }
}
