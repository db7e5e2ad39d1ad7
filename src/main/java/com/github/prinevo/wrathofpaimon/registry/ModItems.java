/*
 * Registers a block item for each impaled-player block under the same id as the block, plus a
 * plain item that serves as the creative tab icon. Each block item supplier calls get() on its
 * ModBlocks holder, so it depends on the block registry being filled first. None of these holders
 * bind until register receives the mod event bus.
 */
package com.github.prinevo.wrathofpaimon.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "wrathofpaimon");

	public static final DeferredHolder<Item, Item> IMPALED_PLAYER_ONE = ITEMS.register("impaled_player_1",
			() -> new BlockItem(ModBlocks.IMPALED_PLAYER_ONE.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> IMPALED_PLAYER_TWO = ITEMS.register("impaled_player_2",
			() -> new BlockItem(ModBlocks.IMPALED_PLAYER_TWO.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> IMPALED_PLAYER_THREE = ITEMS.register("impaled_player_3",
		() -> new BlockItem(ModBlocks.IMPALED_PLAYER_THREE.get(), new Item.Properties()));
	/**
	 * ModCreativeTabs filters this item out of the tab's listing, so it appears only as the icon.
	 */
	public static final DeferredHolder<Item, Item> CREATIVE_TAB_ICON = ITEMS.register("creative_tab_icon",
			() -> new Item(new Item.Properties()));

	private ModItems() {
	}

	public static void register(IEventBus modEventBus) {
		ITEMS.register(modEventBus);
	}
}
