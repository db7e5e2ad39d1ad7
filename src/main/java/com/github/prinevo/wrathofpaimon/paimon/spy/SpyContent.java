/*
 * Creates and registers the Castle Spy, Castle Blacksmith and Cursed Book content from one
 * RegisterEvent handler, with one lambda per registry, and stores each created object in a static
 * field. The block entity and item lambdas read the block fields set by the BLOCK lambda, so they
 * depend on that lambda having run first. The attribute handler and the creative-tab handler then
 * read those fields. The public accessors wrap the fields in Objects.requireNonNull, so reading
 * one before its registry lambda has run throws NullPointerException instead of returning null.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeMenu;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.BookZoneBlock;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.BookZoneBlockEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookEntity;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registrations for the Castle Spy, the Castle Blacksmith and the Cursed Book:
 * their entities, placement blocks and items, the forge menu, attributes and
 * creative tab entries.
 */
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class SpyContent {

    // Resolved during registration.
    private static EntityType<CastleSpyEntity> spy;
    private static Item signet;
    /**
     * Spawn egg for the Castle Spy; creative() lists it in the spawn-egg tab, but it has no
     * accessor.
     */
    private static Item egg;
    private static EntityType<CastleBlacksmithEntity> blacksmith;

    private static NpcPlacementBlock spyMarker;
    private static NpcPlacementBlock smithMarker;
    /**
     * A single block entity type serves both placement blocks, spyMarker and smithMarker.
     */
    private static BlockEntityType<NpcPlacementEntity> marker;
    private static MenuType<ForgeMenu> forgeMenu;
    /**
     * Block items reuse the registry paths of the blocks they place, such as spy_placement. Blocks
     * and items are separate registries, so the ids do not clash.
     */
    private static Item spyBlockItem;
    private static Item smithBlockItem;
    private static EntityType<CursedBookEntity> book;
    private static BookZoneBlock bookMarker;
    private static BlockEntityType<BookZoneBlockEntity> bookMarkerType;
    private static Item bookBlockItem;
    private static Item bookEgg;

    /**
     * Throws NullPointerException if called before the ENTITY_TYPE lambda has assigned the field.
     */
    public static EntityType<CursedBookEntity> book() { return Objects.requireNonNull(book); }
    public static BlockEntityType<BookZoneBlockEntity> bookMarkerType() { return Objects.requireNonNull(bookMarkerType); }

    public static EntityType<CastleBlacksmithEntity> blacksmith() { return Objects.requireNonNull(blacksmith); }

    public static BlockEntityType<NpcPlacementEntity> markerType() { return Objects.requireNonNull(marker); }

    /** Resolved during registration only. */
    public static MenuType<ForgeMenu> forgeMenu() { return Objects.requireNonNull(forgeMenu); }

    private SpyContent() {}

    public static EntityType<CastleSpyEntity> spy() { return Objects.requireNonNull(spy); }
    public static Item signet() { return Objects.requireNonNull(signet); }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Both placement blocks are the same class and differ only in the constructor flag:
            // true for the spy marker, false for the blacksmith marker.
            spyMarker = new NpcPlacementBlock(true);
            smithMarker = new NpcPlacementBlock(false);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy_placement"), spyMarker);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "blacksmith_placement"), smithMarker);
            // The path cursed_book_zone is reused for this block, its block entity type and its
            // item. Each lives in a different registry, so the three ids do not collide.
            bookMarker = new BookZoneBlock();
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "cursed_book_zone"), bookMarker);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The valid-block list names both placement blocks, so they must already exist when
            // this lambda runs. build(null) passes no data-fixer type.
            marker = BlockEntityType.Builder.of(NpcPlacementEntity::new, spyMarker, smithMarker).build(null);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "npc_placement"), marker);
            bookMarkerType = BlockEntityType.Builder.of(BookZoneBlockEntity::new, bookMarker).build(null);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "cursed_book_zone"), bookMarkerType);
        });
        event.register(Registries.MENU, helper -> {
            // IMenuTypeExtension.create takes a factory that also receives the extra buffer sent
            // when the menu opens, so ForgeMenu::new must match that constructor shape.
            forgeMenu = IMenuTypeExtension.create(ForgeMenu::new);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "castle_forge"), forgeMenu);
        });
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The book is a MONSTER-category entity, 0.9 blocks wide and 0.7 tall, tracked by
            // clients within 8 chunks and updated every tick. The two NPCs below are tracked
            // within 6 chunks and updated every 2 ticks.
            book = EntityType.Builder.of(CursedBookEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 0.7F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("wrathofpaimon:cursed_book");
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "cursed_book"), book);
            // Blacksmith and spy share height, fire immunity and tracking settings; the blacksmith
            // is 0.7 wide against the spy's 0.6.
            blacksmith = EntityType.Builder.of(CastleBlacksmithEntity::new, MobCategory.CREATURE)
                    .sized(0.7F, 1.95F).fireImmune().clientTrackingRange(6).updateInterval(2)
                    .build("wrathofpaimon:castle_blacksmith");
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "castle_blacksmith"), blacksmith);
            spy = EntityType.Builder.of(CastleSpyEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F).fireImmune().clientTrackingRange(6).updateInterval(2)
                    .build("wrathofpaimon:castle_spy");
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "castle_spy"), spy);
        });
        event.register(Registries.ITEM, helper -> {
            signet = new AshenSignetItem();
            spyBlockItem = new BlockItem(spyMarker, new Item.Properties());
            smithBlockItem = new BlockItem(smithMarker, new Item.Properties());
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy_placement"), spyBlockItem);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "blacksmith_placement"), smithBlockItem);
            // The egg gets the SpyContent::spy supplier rather than the entity type itself, so
            // requireNonNull runs only when the egg first asks for its type, not while this item
            // lambda runs. The two ints are the egg's primary and secondary colours.
            egg = new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                    SpyContent::spy, 0x272326, 0xA98C45, new Item.Properties());
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "ashen_signet"), signet);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "castle_spy_spawn_egg"), egg);
            bookBlockItem = new BlockItem(bookMarker, new Item.Properties());
            bookEgg = new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                    SpyContent::book, 0x38_2529, 0xC9_7E91, new Item.Properties());
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "cursed_book_zone"), bookBlockItem);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "cursed_book_spawn_egg"), bookEgg);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Each of the three entity types gets the attribute set built by its own class; the
        // accessors throw if the ENTITY_TYPE lambda has not run.
        event.put(blacksmith(), CastleBlacksmithEntity.attributes().build());
        event.put(spy(), CastleSpyEntity.attributes().build());
        event.put(book(), CursedBookEntity.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Besides the two eggs, the spawn-egg tab also receives both placement items and the book
        // zone item. The two tab checks are independent, and any given tab key matches at most one
        // of them.
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(egg);
            event.accept(spyBlockItem);
            event.accept(smithBlockItem);
            event.accept(bookBlockItem);
            event.accept(bookEgg);
        }
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(signet());
        }
    }
}
