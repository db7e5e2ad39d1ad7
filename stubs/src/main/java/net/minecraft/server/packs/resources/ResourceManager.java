// Stand-in for the game's resource manager: finds files by namespaced id (written from the mod's calls).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    // The file for the id, if one exists.
    Optional<Resource> getResource(ResourceLocation location);

    // The files under "<namespace>/<folder>/" of every namespace that the filter keeps, by id (namespace:folder/...).
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(ResourceLocation location) throws IOException {
        return getResourceOrThrow(location).open();
    }
}
