/*
 * A marker block that stays as a visible model when placed by hand and, once its GENERATED
 * property is true, turns invisible and replaces itself with a Paimon entity. For generated states
 * only, onPlace schedules the first server tick. tick then resolves the entity type by id and
 * creates the entity. It positions the entity on the block, facing the stored direction, and
 * copies context from the block entity. It removes the block only once the world accepts the
 * spawn. Each failed step schedules another tick after a delay, so the block keeps retrying until
 * the spawn succeeds.
 */
package com.github.prinevo.wrathofpaimon.paimon.placement;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PaimonPlacementBlock extends BaseEntityBlock {
	/**
	 * The block has no constructor arguments, so a unit codec that calls the no-arg constructor is
	 * enough to serialize it.
	 */
	private static final MapCodec<PaimonPlacementBlock> CODEC = MapCodec.unit(PaimonPlacementBlock::new);

	@Override
	protected MapCodec<PaimonPlacementBlock> codec() {
		return CODEC;
	}
	/**
	 * tick looks up the entity type through this id at spawn time.
	 */
	private static final ResourceLocation PAIMON_ID = ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "paimon");

	public PaimonPlacementBlock() {
		// noCollission, together with getCollisionShape returning empty, lets entities walk
		// through the marker. strength 0.25 makes it quick to break, and noLootTable means
		// breaking it drops nothing.
		super(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).noCollission().noOcclusion()
				.strength(0.25F).noLootTable());
		registerDefaultState(stateDefinition.any()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
				.setValue(CastleMarkerState.GENERATED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Both properties must be registered here, or the setValue calls in the constructor and in
		// getStateForPlacement would fail.
		builder.add(BlockStateProperties.HORIZONTAL_FACING, CastleMarkerState.GENERATED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		// The marker faces back toward the placing player, so a player looking north places it
		// facing south. GENERATED is forced false, so hand-placed markers never spawn anything.
		return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
				ctx.getHorizontalDirection().getOpposite()).setValue(CastleMarkerState.GENERATED, false);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return state.getValue(CastleMarkerState.GENERATED)
				? RenderShape.INVISIBLE
				: RenderShape.MODEL;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Generated markers get no outline shape, so players cannot target them. Hand-placed ones
		// keep a full-block outline so they can be selected and broken.
		return state.getValue(CastleMarkerState.GENERATED) ? Shapes.empty() : Shapes.block();
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.empty();
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
				rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is turned into a rotation of the current facing. For example, FRONT_BACK turns
		// an east-facing marker west and leaves a north-facing one unchanged.
		return rotate(state, mirror.getRotation(
				state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// The block entity holds the context that tick hands to CastleNpcContexts.inherit.
		return new PaimonPlacementBlockEntity(pos, state);
	}

	@Override
	public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
		// Only generated markers on the server start the spawn loop, and the first attempt comes
		// one tick after placement.
		if (!level.isClientSide && state.getValue(CastleMarkerState.GENERATED)) level.scheduleTick(pos, this, 1);
	}

	// Generated markers replace themselves with a Paimon entity, retrying until the spawn succeeds.
	@Override
	public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		if (!state.getValue(CastleMarkerState.GENERATED)) return;
		// The block entity may not be attached yet when the first tick runs, so the block waits 5
		// ticks and checks again.
		if (!(level.getBlockEntity(pos) instanceof PaimonPlacementBlockEntity)) {
			level.scheduleTick(pos, this, 5);
			return;
		}
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(PAIMON_ID);
		if (type == null) {
			level.scheduleTick(pos, this, 40);
			return;
		}
		Entity created = type.create(level);
		// This guards against the id resolving to some other entity type or create returning
		// nothing; in that case the block retries after 40 ticks.
		if (!(created instanceof PaimonEntity paimon)) {
			level.scheduleTick(pos, this, 40);
			return;
		}
		// The entity is centred on the block's x and z, stands on its bottom face, and takes its
		// yaw from the facing. For example, pos (10, 64, -3) facing south gives (10.5, 64, -2.5)
		// with yaw 0.
		paimon.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
				state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot(), 0.0F);
		// Context is copied before the entity is added, so it is already present when the entity
		// joins the level.
		CastleNpcContexts.inherit(paimon, level.getBlockEntity(pos));
		if (!level.addFreshEntity(paimon)) {
			// The rejected entity is dropped, and a new one is created on the retry 20 ticks
			// later.
			level.scheduleTick(pos, this, 20);
			return;
		}
		// The block is removed only after a successful add, which ends the retry loop.
		level.removeBlock(pos, false);
	}
}
