// Stand-in helper for Blaze3D's GLSL programs: compiles a vertex and a fragment source and links them (real GL).
package com.mojang.blaze3d.shaders;

import org.lwjgl.opengl.GL33C;

/**
 * Compiles both stages and links them in one static call, deleting the shader objects whether it
 * succeeds or throws, whereas the game's Program object wraps a single compiled stage.
 */
public final class Program {
    private Program() {
    }

    /** Returns the linked program's GL name; throws with the driver's log when a stage does not compile or the link fails. */
    public static int link(String name, String vertexSource, String fragmentSource) {
        int vertex = compile(name + " (vertex)", GL33C.GL_VERTEX_SHADER, vertexSource);
        int fragment;
        try {
            fragment = compile(name + " (fragment)", GL33C.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (RuntimeException e) {
            GL33C.glDeleteShader(vertex);
            throw e;
        }
        int program = GL33C.glCreateProgram();
        GL33C.glAttachShader(program, vertex);
        GL33C.glAttachShader(program, fragment);
        GL33C.glLinkProgram(program);
        GL33C.glDetachShader(program, vertex);
        GL33C.glDetachShader(program, fragment);
        GL33C.glDeleteShader(vertex);
        GL33C.glDeleteShader(fragment);
        if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
            String log = GL33C.glGetProgramInfoLog(program);
            GL33C.glDeleteProgram(program);
            throw new IllegalStateException("Shader program " + name + " did not link: " + log.strip());
        }
        return program;
    }

    private static int compile(String name, int stage, String source) {
        int shader = GL33C.glCreateShader(stage);
        if (shader == 0) {
            throw new IllegalStateException("Shader " + name + ": GL made no shader object (no GL context is current)");
        }
        GL33C.glShaderSource(shader, source);
        GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
            String log = GL33C.glGetShaderInfoLog(shader);
            GL33C.glDeleteShader(shader);
            throw new IllegalStateException("Shader " + name + " did not compile: " + log.strip());
        }
        return shader;
    }
}
