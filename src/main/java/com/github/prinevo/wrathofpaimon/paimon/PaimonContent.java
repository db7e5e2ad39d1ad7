/*
 * Registers the boss entity type and its spawn egg on the mod event bus, keeping both in static
 * fields that the accessors hand out once registration has filled them. The entity-type callback
 * must run before attribute creation, which reads the type through paimon(). The egg is given a
 * method reference rather than the type itself, so the type is looked up lazily and the item
 * callback does not need entity registration to have finished first. The egg is then offered to
 * the spawn-egg creative tab.
 */
package com.github.prinevo.wrathofpaimon.paimon;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = PaimonTuning.MOD_ID, bus = EventBusSubscriber.Bus.MOD)
public final class PaimonContent {
    private static EntityType<PaimonEntity> paimon;
    private static Item spawnEgg;

    private PaimonContent() {
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(PaimonTuning.MOD_ID, path);
    }

    public static EntityType<PaimonEntity> paimon() {
        // Fails fast with a NullPointerException carrying this message when called before the
        // entity-type registration callback has run.
        return Objects.requireNonNull(paimon, "Paimon entity type is not registered yet");
    }

    public static Item spawnEgg() {
        return Objects.requireNonNull(spawnEgg, "Paimon spawn egg is not registered yet");
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, registry -> {
            // Tracking range is counted in chunks, and an update interval of 1 sends position
            // updates every tick; the hitbox size comes from the shared tuning constants.
            paimon = EntityType.Builder.of(PaimonEntity::new, MobCategory.MONSTER)
                .sized(PaimonTuning.BODY_WIDTH, PaimonTuning.BODY_HEIGHT)
                .fireImmune()
                .clientTrackingRange(12)
                .updateInterval(1)
                .build("wrathofpaimon:paimon");
            registry.register(id("paimon"), paimon);
        });
        event.register(Registries.ITEM, registry -> {
            spawnEgg = new DeferredSpawnEggItem(
                PaimonContent::paimon,
                0x1B1515,
                0xB82921,
                new Item.Properties()
            );
            registry.register(id("paimon_spawn_egg"), spawnEgg);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(paimon(), PaimonEntity.attributes().build());
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(spawnEgg());
        }
    }
}
