/*
 * Registers three block ids under wrathofpaimon, each an ImpaledPlayerBlock given a different
 * block entity constructor. The holders bind only once register attaches BLOCKS to the mod event
 * bus. ModBlockEntities and ModItems read these holders through get() inside their own suppliers,
 * which relies on blocks being registered before those registries.
 */
package com.github.prinevo.wrathofpaimon.registry;

import com.github.prinevo.wrathofpaimon.block.ImpaledPlayerBlock;
import com.github.prinevo.wrathofpaimon.block.entity.ImpaledPlayerOneBlockEntity;
import com.github.prinevo.wrathofpaimon.block.entity.ImpaledPlayerThreeBlockEntity;
import com.github.prinevo.wrathofpaimon.block.entity.ImpaledPlayerTwoBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "wrathofpaimon");

	/**
	 * The constructor reference passed here is the same one ModBlockEntities pairs with this id's
	 * block entity type, so the two must be changed together.
	 */
	public static final DeferredHolder<Block, Block> IMPALED_PLAYER_ONE = BLOCKS.register("impaled_player_1",
			() -> new ImpaledPlayerBlock(ImpaledPlayerOneBlockEntity::new));
	public static final DeferredHolder<Block, Block> IMPALED_PLAYER_TWO = BLOCKS.register("impaled_player_2",
			() -> new ImpaledPlayerBlock(ImpaledPlayerTwoBlockEntity::new));
	public static final DeferredHolder<Block, Block> IMPALED_PLAYER_THREE = BLOCKS.register("impaled_player_3",
			() -> new ImpaledPlayerBlock(ImpaledPlayerThreeBlockEntity::new));

	private ModBlocks() {
	}

	public static void register(IEventBus modEventBus) {
		BLOCKS.register(modEventBus);
	}
}
