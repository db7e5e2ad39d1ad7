/*
 * Mod entry point: the constructor registers the castle server config and gives the mod bus to the
 * block, item, block entity and creative tab registries, then logs a load message. The static
 * prefix helper builds resource locations in this mod's namespace, and the client models use it
 * for all their geometry, texture and animation paths.
 */
package com.github.prinevo.wrathofpaimon;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleConfig;
import com.github.prinevo.wrathofpaimon.registry.ModBlockEntities;
import com.github.prinevo.wrathofpaimon.registry.ModBlocks;
import com.github.prinevo.wrathofpaimon.registry.ModCreativeTabs;
import com.github.prinevo.wrathofpaimon.registry.ModItems;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(WrathOfPaimon.MODID)
public final class WrathOfPaimon {

    public static final String MODID = "wrathofpaimon";

    public static final Logger LOGGER = LogUtils.getLogger();

    public WrathOfPaimon(ModContainer container, IEventBus modBus) {
        // A SERVER config is loaded per world and is read from this file name instead of a default
        // one derived from the mod id.
        container.registerConfig(
            ModConfig.Type.SERVER,
            CastleConfig.SPEC,
            "wrathofpaimon-castle.toml");

        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModBlockEntities.register(modBus);
        ModCreativeTabs.register(modBus);
        LOGGER.info("Wrath of Paimon loaded");
    }

    /**
     * Example: prefix("textures/block/paimon_spear.png") gives
     * wrathofpaimon:textures/block/paimon_spear.png.
     */
    public static ResourceLocation prefix(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
