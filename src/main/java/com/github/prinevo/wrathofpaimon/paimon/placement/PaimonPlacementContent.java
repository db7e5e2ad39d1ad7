/*
 * Registers the placement marker block, its block entity type and its block item under one shared
 * id, then adds the item to the spawn eggs creative tab. The three RegisterEvent callbacks share
 * static fields. The block entity and item callbacks read marker, so the block registry callback
 * has to run before them. markerType() exposes the block entity type to other code.
 */
package com.github.prinevo.wrathofpaimon.paimon.placement;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class PaimonPlacementContent {
	private PaimonPlacementContent() {
	}

	private static PaimonPlacementBlock marker;
	private static BlockEntityType<PaimonPlacementBlockEntity> markerType;
	private static Item markerItem;

	public static BlockEntityType<PaimonPlacementBlockEntity> markerType() {
		// Fails fast with a NullPointerException if called before the block entity type is
		// registered.
		return Objects.requireNonNull(markerType);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.BLOCK, helper -> {
			marker = new PaimonPlacementBlock();
			helper.register(ResourceLocation.fromNamespaceAndPath(
					"wrathofpaimon", "paimon_placement"), marker);
		});
		event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
			// Builds the type with no data fixer, valid only for the marker block.
			markerType = BlockEntityType.Builder.of(PaimonPlacementBlockEntity::new, marker).build(null);
			helper.register(ResourceLocation.fromNamespaceAndPath(
					"wrathofpaimon", "paimon_placement"), markerType);
		});
		event.register(Registries.ITEM, helper -> {
			markerItem = new BlockItem(marker, new Item.Properties());
			helper.register(ResourceLocation.fromNamespaceAndPath(
					"wrathofpaimon", "paimon_placement"), markerItem);
		});
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		// The null check skips tab building if the item was never registered, and the item is
		// listed in the spawn eggs tab only.
		if (markerItem != null && event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
			event.accept(markerItem);
		}
	}
}
