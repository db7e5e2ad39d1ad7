// Stand-in for the game's reload listener: told to reload from a resource manager (run at once, not staged).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
