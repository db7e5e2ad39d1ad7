// Stand-in for the game's damage types: the vanilla keys the mod and the host name, and the data registry built from them and from data/<ns>/damage_type/*.json on the class path.
package net.minecraft.world.damagesource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only ten of the game's damage-type keys are declared here, and only these get built-in entries;
 * any other vanilla type exists here only if a data file on the class path gives it.
 */
public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    private static final String FOLDER = "damage_type";
    private static Registry<DamageType> registry;

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** The game's own types, which no data file here describes. */
    private static void bootstrap(Map<ResourceKey<DamageType>, DamageType> types) {
        types.put(GENERIC, new DamageType("generic", 0.0F));
        types.put(GENERIC_KILL, new DamageType("genericKill", 0.0F));
        types.put(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        types.put(FALL, new DamageType("fall", 0.0F));
        types.put(IN_WALL, new DamageType("inWall", 0.0F));
        types.put(MAGIC, new DamageType("magic", 0.0F));
        types.put(INDIRECT_MAGIC, new DamageType("indirectMagic", 0.0F));
        types.put(MOB_ATTACK, new DamageType("mob", 0.1F));
        types.put(MOB_PROJECTILE, new DamageType("mob", 0.1F));
        types.put(PLAYER_ATTACK, new DamageType("player", 0.1F));
    }

    /** The damage-type registry, built once on first use (the class path's data does not change while running). */
    public static synchronized Registry<DamageType> registry() {
        // Built once per run and then shared, unlike the game, which builds its damage-type
        // registry from the data packs of each world it loads.
        if (registry == null) {
            registry = createRegistry(classLoader());
        }
        return registry;
    }

    /**
     * A fresh registry: the vanilla types, then every data/<ns>/damage_type/<path>.json found on the class
     * path, for every namespace the registries know and every data/<ns> folder present. A file may
     * override a vanilla type.
     */
    public static Registry<DamageType> createRegistry(ClassLoader loader) {
        Map<ResourceKey<DamageType>, DamageType> types = new LinkedHashMap<>();
        bootstrap(types);
        TreeSet<String> namespaces = new TreeSet<>();
        namespaces.add("minecraft");
        for (Registry<?> builtIn : BuiltInRegistries.REGISTRIES) {
            builtIn.keySet().forEach(id -> namespaces.add(id.getNamespace()));
        }
        namespaces.addAll(list(loader, "data", false));
        for (String namespace : namespaces) {
            String folder = "data/" + namespace + "/" + FOLDER;
            for (String file : list(loader, folder, true)) {
                if (!file.endsWith(".json")) {
                    continue;
                }
                String path = file.substring(0, file.length() - ".json".length());
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
                types.put(ResourceKey.create(Registries.DAMAGE_TYPE, id), read(loader, folder + "/" + file, id));
            }
        }
        MappedRegistry<DamageType> result = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        types.forEach((key, type) -> result.register(key.location(), type));
        return result;
    }

    private static DamageType read(ClassLoader loader, String resource, ResourceLocation id) {
        try (InputStream in = loader.getResource(resource).openStream();
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (!json.has("message_id")) {
                throw new IllegalStateException("Damage type " + id + " (" + resource + ") has no message_id");
            }
            // A missing exhaustion reads as 0, and scaling, effects and death_message_type are
            // ignored because DamageType keeps only these two fields; the game's loader rejects a
            // file without exhaustion or scaling.
            float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
            return new DamageType(json.get("message_id").getAsString(), exhaustion);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + resource, e);
        }
    }

    /**
     * The names in a class-path folder, from every folder and jar that has it: files when files is
     * true (below the folder, as relative paths with '/'), else the folder's direct sub-folders.
     */
    private static TreeSet<String> list(ClassLoader loader, String folder, boolean files) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(folder);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    listJar(jar.getJarFile(), folder + "/", files, names);
                } else if (url.getProtocol().equals("file")) {
                    listFolder(Path.of(url.toURI()), files, names);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + folder, e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + folder, e);
        }
        return names;
    }

    private static void listFolder(Path root, boolean files, TreeSet<String> names) throws IOException {
        try (Stream<Path> walk = files ? Files.walk(root) : Files.list(root)) {
            walk.filter(p -> files ? Files.isRegularFile(p) : Files.isDirectory(p))
                .forEach(p -> names.add(root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/")));
        }
    }

    private static void listJar(JarFile jar, String prefix, boolean files, TreeSet<String> names) {
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                continue;
            }
            String rest = name.substring(prefix.length());
            if (files && !rest.endsWith("/")) {
                names.add(rest);
            } else if (!files) {
                int slash = rest.indexOf('/');
                if (slash > 0) {
                    names.add(rest.substring(0, slash));
                }
            }
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : DamageTypes.class.getClassLoader();
    }
}
