// Stand-in for the game's shader program: a name and GLSL 330 sources, linked on first use (needs a GL context).
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL33C;

import com.mojang.blaze3d.shaders.Program;

public class ShaderInstance {
    private final String name;
    private final String vertexSource;
    private final String fragmentSource;
    private int program;

    public ShaderInstance(String name, String vertexSource, String fragmentSource) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public String getName() {
        return name;
    }

    /** The GL program, linked the first time it is asked for. */
    public int getId() {
        if (program == 0) {
            program = Program.link(name, vertexSource, fragmentSource);
        }
        return program;
    }

    public void apply() {
        GL33C.glUseProgram(getId());
    }

    @Override
    public String toString() {
        return name;
    }
}
