/*
 * Builds one creative tab whose contents come from the item registry rather than a hand-written
 * list. When the tab's items are gathered, every registered item is kept only if its namespace is
 * wrathofpaimon. The icon item is then dropped and the rest are sorted by registry path, so new
 * mod items show up without edits here.
 */
package com.github.prinevo.wrathofpaimon.registry;

import java.util.Comparator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
	public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister
			.create(Registries.CREATIVE_MODE_TAB, "wrathofpaimon");

	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main",
			() -> CreativeModeTab.builder()
					.title(Component.translatable("itemGroup.wrathofpaimon.main"))
					.icon(() -> new ItemStack(ModItems.CREATIVE_TAB_ICON.get()))
					.displayItems((parameters, output) -> BuiltInRegistries.ITEM.stream()
							.filter(ModCreativeTabs::isWrathItem)
							.filter(item -> item != ModItems.CREATIVE_TAB_ICON.get())
						.sorted(Comparator.comparing(ModCreativeTabs::registryPath))
							.forEach(output::accept))
					.build());

	private ModCreativeTabs() {
	}

	private static boolean isWrathItem(Item item) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		return id != null && "wrathofpaimon".equals(id.getNamespace());
	}

	private static String registryPath(Item item) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		// The empty-string fallback only covers items without a key, and the namespace filter has
		// already removed those before sorting.
		return id == null ? "" : id.getPath();
	}

	public static void register(IEventBus modEventBus) {
		TABS.register(modEventBus);
	}
}
