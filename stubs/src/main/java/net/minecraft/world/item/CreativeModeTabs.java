// Stand-in for the game's creative tabs: the vanilla tabs the mod adds to, registered as empty tabs so their
// contents events fire.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }

    /** Registers the vanilla tabs once; run when the first tab is made. */
    static void bootstrap() {
        register(FUNCTIONAL_BLOCKS, "Functional Blocks");
        register(TOOLS_AND_UTILITIES, "Tools & Utilities");
        register(SPAWN_EGGS, "Spawn Eggs");
    }

    private static void register(ResourceKey<CreativeModeTab> key, String title) {
        if (!BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(key.location())) {
            Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key.location(),
                CreativeModeTab.builder().title(Component.literal(title)).build());
        }
    }
}
