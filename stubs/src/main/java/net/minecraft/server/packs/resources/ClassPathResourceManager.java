// Stand-in resource manager that reads "<root>/<namespace>/<path>" from data-pack folders, then the class path (root "data" or "assets").
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ClassPathResourceManager implements ResourceManager {
    /** Server data, as read by the server's resource manager. */
    public static final String DATA = "data";
    /** Client assets, as read by the client's resource manager. */
    public static final String ASSETS = "assets";

    private final String root;
    private final ClassLoader loader;
    private final Path packs;

    public ClassPathResourceManager(String root) {
        this(root, ClassPathResourceManager.class.getClassLoader());
    }

    public ClassPathResourceManager(String root, ClassLoader loader) {
        this(root, loader, null);
    }

    /** Each folder in packs (a world's "datapacks") is a data pack; its files win over the class path's. */
    public ClassPathResourceManager(String root, ClassLoader loader, Path packs) {
        this.root = root;
        this.loader = loader;
        this.packs = packs;
    }

    public String root() {
        return root;
    }

    // E.g. with root "data", wrathofpaimon:structure/a.nbt is the class-path file data/wrathofpaimon/structure/a.nbt.
    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        if (packs != null && Files.isDirectory(packs)) {
            try (Stream<Path> list = Files.list(packs)) {
                for (Path pack : list.sorted().toList()) {
                    Path file = pack.resolve(root).resolve(location.getNamespace()).resolve(location.getPath());
                    if (Files.isRegularFile(file)) {
                        return Optional.of(new Resource("file/" + pack.getFileName(), () -> Files.newInputStream(file)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        URL url = loader.getResource(root + "/" + location.getNamespace() + "/" + location.getPath());
        if (url == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource("classpath", url::openStream));
    }
}
