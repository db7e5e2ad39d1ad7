// Stand-in for the game's access to all registries: the built-in ones, and empty data-driven ones.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> dataRegistries = new HashMap<>();

    private RegistryAccess() {
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            if (registry.key() == key) {
                return (Registry<E>) registry;
            }
        }
        if (key.equals(Registries.DAMAGE_TYPE)) {
            return (Registry<E>) DamageTypes.registry();
        }
        // A key that matches no registry gets a new empty one, kept for later calls; the game's
        // registryOrThrow throws for an unknown key instead.
        return (Registry<E>) dataRegistries.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<E>>) k));
    }
}
