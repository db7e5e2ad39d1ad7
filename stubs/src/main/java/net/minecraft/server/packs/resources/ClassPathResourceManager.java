// Stand-in resource manager that reads "<root>/<namespace>/<path>" from data-pack folders, then the class path (root "data" or "assets").
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * The game's manager stacks packs in their selection order, with later packs overriding earlier
 * ones, and also reads zipped packs. This one takes only pack folders, in name order, lets the
 * first folder holding an id win, and lets every pack folder win over the class path.
 */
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

    /** Data packs first, then each class-path folder holding the root (the build's class folders); the first file of an id wins. */
    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            Map<Path, String> bases = new LinkedHashMap<>();
            if (packs != null && Files.isDirectory(packs)) {
                try (Stream<Path> list = Files.list(packs)) {
                    list.sorted().forEach(pack -> bases.put(pack.resolve(root), "file/" + pack.getFileName()));
                }
            }
            // When listing, class-path roots inside jars are skipped, though getResource still
            // finds their files.
            for (URL url : Collections.list(loader.getResources(root))) {
                if (url.getProtocol().equals("file")) {
                    bases.put(Path.of(url.toURI()), "classpath");
                }
            }
            for (Path base : bases.keySet()) {
                if (!Files.isDirectory(base)) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path namespace : namespaces.sorted().toList()) {
                        Path dir = namespace.resolve(folder);
                        if (!Files.isDirectory(dir)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(),
                                    folder + "/" + dir.relativize(file).toString().replace('\\', '/'));
                                if (filter.test(id) && !found.containsKey(id)) {
                                    found.put(id, new Resource(bases.get(base), () -> Files.newInputStream(file)));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }
}
