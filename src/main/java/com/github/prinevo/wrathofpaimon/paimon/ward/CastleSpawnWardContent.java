/*
 * Creates the ward's block, block entity type and block item during the mod-bus RegisterEvent and
 * keeps them in static fields. The block entity type and item callbacks both read the static block
 * field, so they need the BLOCK callback to have run first. type() is how the block entity
 * constructor reaches its registered type. The item joins the functional blocks creative tab only
 * once it exists.
 */
package com.github.prinevo.wrathofpaimon.paimon.ward;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

// Registers the castle spawn ward: a block whose 200-block box (any altitude)
// keeps the blocked mob types from spawning, plus its block entity and item.
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class CastleSpawnWardContent {
    /**
     * One id names the block, its block entity type and its item alike.
     */
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "castle_spawn_ward");

    private static CastleSpawnWardBlock block;
    private static BlockEntityType<CastleSpawnWardBlockEntity> type;
    private static Item item;

    private CastleSpawnWardContent() {
    }

    public static BlockEntityType<CastleSpawnWardBlockEntity> type() {
        // Throws NullPointerException if reached before the BLOCK_ENTITY_TYPE callback has filled
        // the field, for instance when a block entity is constructed too early.
        return Objects.requireNonNull(type);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            block = new CastleSpawnWardBlock();
            helper.register(ID, block);
        });

        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The block entity type is valid only for the ward block, which is read from the field
            // set by the BLOCK callback.
            type = BlockEntityType.Builder.of(CastleSpawnWardBlockEntity::new, new Block[]{block}).build(null);
            helper.register(ID, type);
        });

        event.register(Registries.ITEM, helper -> {
            item = new BlockItem(block, new Item.Properties());
            helper.register(ID, item);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // The null check keeps a tab build that happens before item registration from accepting
        // null.
        if (item != null && event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
            event.accept(item);
        }
    }
}
