// Stand-in resource manager that reads "<root>/<namespace>/<path>" from the class path (root "data" or "assets").
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ClassPathResourceManager implements ResourceManager {
    /** Server data, as read by the server's resource manager. */
    public static final String DATA = "data";
    /** Client assets, as read by the client's resource manager. */
    public static final String ASSETS = "assets";

    private final String root;
    private final ClassLoader loader;

    public ClassPathResourceManager(String root) {
        this(root, ClassPathResourceManager.class.getClassLoader());
    }

    public ClassPathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    public String root() {
        return root;
    }

    // E.g. with root "data", wrathofpaimon:structure/a.nbt is the class-path file data/wrathofpaimon/structure/a.nbt.
    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = loader.getResource(root + "/" + location.getNamespace() + "/" + location.getPath());
        if (url == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource("classpath", url::openStream));
    }
}
