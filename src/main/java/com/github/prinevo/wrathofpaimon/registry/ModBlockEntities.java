/*
 * Declares three block entity types under the wrathofpaimon namespace and binds each to its
 * matching impaled-player block from ModBlocks. Nothing is built when the class loads. Each
 * supplier runs only once register has handed the deferred register to the mod event bus and the
 * block entity type registry event fires. By then the block registry has been filled, so the
 * ModBlocks holders resolve.
 */
package com.github.prinevo.wrathofpaimon.registry;

import com.github.prinevo.wrathofpaimon.block.entity.ImpaledPlayerOneBlockEntity;
import com.github.prinevo.wrathofpaimon.block.entity.ImpaledPlayerThreeBlockEntity;
import com.github.prinevo.wrathofpaimon.block.entity.ImpaledPlayerTwoBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
			.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "wrathofpaimon");

	/**
	 * Each id reuses its block's id, and build(null) passes no data fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImpaledPlayerOneBlockEntity>> IMPALED_PLAYER_ONE = BLOCK_ENTITIES
			.register("impaled_player_1", () -> BlockEntityType.Builder
					.of(ImpaledPlayerOneBlockEntity::new, ModBlocks.IMPALED_PLAYER_ONE.get()).build(null));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImpaledPlayerTwoBlockEntity>> IMPALED_PLAYER_TWO = BLOCK_ENTITIES
			.register("impaled_player_2", () -> BlockEntityType.Builder
					.of(ImpaledPlayerTwoBlockEntity::new, ModBlocks.IMPALED_PLAYER_TWO.get()).build(null));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImpaledPlayerThreeBlockEntity>> IMPALED_PLAYER_THREE = BLOCK_ENTITIES
			.register("impaled_player_3", () -> BlockEntityType.Builder
					.of(ImpaledPlayerThreeBlockEntity::new, ModBlocks.IMPALED_PLAYER_THREE.get()).build(null));

	private ModBlockEntities() {
	}

	/**
	 * Takes the mod event bus; until this runs, every holder here stays unbound and get() cannot
	 * resolve it.
	 */
	public static void register(IEventBus modEventBus) {
		BLOCK_ENTITIES.register(modEventBus);
	}
}
