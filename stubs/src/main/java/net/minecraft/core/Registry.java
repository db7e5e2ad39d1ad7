// Stand-in for Minecraft's registry: ids to objects, filled through RegisterEvent (written from the mod's calls).
package net.minecraft.core;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Stream<T> stream();

    /** The entry under the key, as a holder; throws when the registry lacks it. */
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        T value = get(key.location());
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key().location() + ": " + key.location());
        }
        return new Holder.Reference<>(key, value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
