// Stand-in for the game's full-screen post effect: the id of the effect file loaded, nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class PostChain {
    private final ResourceLocation id;

    public PostChain(ResourceLocation id) {
        this.id = id;
    }

    public String getName() {
        return id.toString();
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return getName();
    }
}
