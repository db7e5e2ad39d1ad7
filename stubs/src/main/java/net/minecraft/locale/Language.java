// Stand-in for the game's language table: the en_us.json of minecraft and of each loaded mod, from the class path.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.neoforged.fml.ModLoader;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> table = new HashMap<>();

    /**
     * Only the en_us table is read, and just once, when this class is first used, so a mod loaded
     * after that is never seen; the game's client rebuilds its table whenever the chosen language
     * changes.
     */
    private Language() {
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        ModLoader.getMods().forEach(mod -> namespaces.add(mod.getModId()));
        for (String namespace : namespaces) {
            String path = "/assets/" + namespace + "/lang/en_us.json";
            try (InputStream in = Language.class.getResourceAsStream(path)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }
}
