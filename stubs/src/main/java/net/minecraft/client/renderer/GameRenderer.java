// Stand-in for the game's frame renderer: the main camera, the position-colour shader and the post effect in use (bookkeeping only).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;

public class GameRenderer {
    /** Inputs Position and Color; uniforms ModelViewMat, ProjMat and ColorModulator. */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", """
        #version 330 core
        in vec3 Position;
        in vec4 Color;
        uniform mat4 ModelViewMat;
        uniform mat4 ProjMat;
        out vec4 vertexColor;
        void main() {
            gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
            vertexColor = Color;
        }
        """, """
        #version 330 core
        in vec4 vertexColor;
        uniform vec4 ColorModulator;
        out vec4 fragColor;
        void main() {
            fragColor = vertexColor * ColorModulator;
        }
        """);

    private final Camera mainCamera = new Camera();
    private PostChain postEffect;

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Replaces the post effect in use with the one of this effect file. */
    public void loadEffect(ResourceLocation id) {
        postEffect = new PostChain(id);
    }

    public void shutdownEffect() {
        postEffect = null;
    }

    public PostChain currentEffect() {
        return postEffect;
    }
}
