// Stand-in for the game's tag loading: a tag's members are read from data/<ns>/tags/<registry>/<path>.json ({"values": [...]}) in every class-path folder and jar.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> LOADED = new HashMap<>();
    private static final Map<TagKey<?>, List<ResourceLocation>> BUILT_IN = new HashMap<>();

    static {
        DamageTypeTags.vanillaMembers().forEach((tag, keys) -> BUILT_IN.put(tag, keys.stream().map(k -> k.location()).toList()));
    }

    private TagLoader() {
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && members(tag).contains(id);
    }

    /** The ids in the tag, with the members of any tag it names ("#ns:path") folded in. */
    public static synchronized Set<ResourceLocation> members(TagKey<?> tag) {
        return load(tag, new HashSet<>());
    }

    /** Forgets what was read, so the next question reads the files again. */
    public static synchronized void reload() {
        LOADED.clear();
    }

    private static Set<ResourceLocation> load(TagKey<?> tag, Set<TagKey<?>> visiting) {
        Set<ResourceLocation> known = LOADED.get(tag);
        if (known != null) {
            return known;
        }
        if (!visiting.add(tag)) {
            throw new IllegalStateException("Tag " + tag.location() + " contains itself");
        }
        Set<ResourceLocation> members = new LinkedHashSet<>(BUILT_IN.getOrDefault(tag, List.of()));
        String resource = "data/" + tag.location().getNamespace() + "/tags/" + tag.registry().location().getPath()
            + "/" + tag.location().getPath() + ".json";
        for (URL url : resources(resource)) {
            JsonObject json = read(url);
            if (json.has("replace") && json.get("replace").getAsBoolean()) {
                members.clear();
            }
            for (JsonElement value : json.getAsJsonArray("values")) {
                // The object form's "required" flag is ignored and no id is checked against its
                // registry, so an id naming nothing still becomes a member and a "#" tag with no
                // file adds nothing; the game skips a missing optional entry and fails a tag with
                // a missing required one.
                String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (entry.startsWith("#")) {
                    members.addAll(load(TagKey.create(tag.registry(), ResourceLocation.parse(entry.substring(1))), visiting));
                } else {
                    members.add(ResourceLocation.parse(entry));
                }
            }
        }
        visiting.remove(tag);
        Set<ResourceLocation> result = Collections.unmodifiableSet(members);
        LOADED.put(tag, result);
        return result;
    }

    private static List<URL> resources(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TagLoader.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = loader.getResources(resource);
            return Collections.list(urls);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot look for " + resource, e);
        }
    }

    private static JsonObject read(URL url) {
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + url, e);
        }
    }
}
