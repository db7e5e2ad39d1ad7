// Stand-in for the game's source of vertex buffers by render type; the stand-in's draws record what they draw instead.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
