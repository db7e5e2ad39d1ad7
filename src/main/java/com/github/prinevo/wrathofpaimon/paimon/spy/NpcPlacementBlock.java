/*
 * A marker block that, once its GENERATED state is true, spawns a spy or a blacksmith at its own
 * position and then removes itself. While GENERATED is false it shows its model and a full
 * selection box but never collides; once GENERATED is true it is invisible and has no shape.
 * Spawning runs through tick(), which is scheduled from onPlace and from NpcPlacementEntity.onLoad
 * and reschedules itself after 5 or 20 ticks when an attempt fails. Spy markers also get a
 * block-entity ticker that calls tick() every 20 game ticks. The spawned entity takes the block
 * entity's identity() UUID, so a marker whose NPC already exists removes itself instead of
 * spawning a second one.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NpcPlacementBlock extends BaseEntityBlock {
    /**
     * Only the spy flag is serialized, and the constructor rebuilds every block property from it.
     */
    private static final MapCodec<NpcPlacementBlock> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(Codec.BOOL.fieldOf("spy").forGetter(block -> block.spy)).apply(instance, NpcPlacementBlock::new));

    /**
     * Chooses the entity created in tick(), the map colour, and whether getTicker installs a
     * ticker at all.
     */
    private final boolean spy;

    @Override
    protected MapCodec<NpcPlacementBlock> codec() {
        return CODEC;
    }

    public NpcPlacementBlock(boolean spy) {
        super(BlockBehaviour.Properties.of()
                .mapColor(spy ? MapColor.COLOR_GREEN : MapColor.COLOR_ORANGE)
                .noCollission()
                .noOcclusion()
                .strength(0.25F)
                .noLootTable());
        this.spy = spy;
        // GENERATED starts false, and only states where it is true ever spawn anything.
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(CastleMarkerState.GENERATED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, CastleMarkerState.GENERATED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's horizontal look direction, so the marker faces
        // the placer. GENERATED is forced false, so a marker placed by hand stays an inert,
        // visible block.
        return defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite())
                .setValue(CastleMarkerState.GENERATED, false);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Generated markers are not drawn, while hand-placed ones show their model.
        return state.getValue(CastleMarkerState.GENERATED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // A generated marker has an empty shape, so it cannot be targeted. An ungenerated one uses
        // a full cube for selection only, because the collision shape below is always empty.
        return state.getValue(CastleMarkerState.GENERATED) ? Shapes.empty() : Shapes.block();
    }

    @Override
    public VoxelShape getCollisionShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        return Shapes.empty();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(
                BlockStateProperties.HORIZONTAL_FACING,
                rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING))
        );
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation that the mirror implies for the current facing, so only
        // HORIZONTAL_FACING changes.
        return rotate(state, mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NpcPlacementEntity(pos, state);
    }

    @Override
    public void onPlace(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean movedByPiston
    ) {
        // Only server-side placements with GENERATED true arm a spawn, one tick later.
        if (!level.isClientSide && state.getValue(CastleMarkerState.GENERATED)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.getValue(CastleMarkerState.GENERATED)) {
            return;
        }
        // The block entity may not exist yet right after placement or loading, so the attempt is
        // retried in 5 ticks.
        if (!(level.getBlockEntity(pos) instanceof NpcPlacementEntity marker)) {
            level.scheduleTick(pos, this, 5);
            return;
        }
        // identity() depends only on dimension and position, so an existing entity with that UUID
        // is this marker's NPC from an earlier run. The marker is then removed without spawning
        // another.
        Entity existing = level.getEntity(marker.identity());
        if (existing != null) {
            level.removeBlock(pos, false);
            return;
        }
        Entity entity = (spy ? SpyContent.spy() : SpyContent.blacksmith()).create(level);
        // If the entity type cannot create an instance, the marker stays and retries in 20 ticks.
        if (entity == null) {
            level.scheduleTick(pos, this, 20);
            return;
        }
        if (spy && entity instanceof CastleSpyEntity castleSpy) {
            castleSpy.setStoryBound(true);
        }
        // The UUID must be set before adding the entity so that later ticks and reloads find it
        // through getEntity.
        entity.setUUID(marker.identity());
        // The NPC is centred on the block with its feet at the block's y and yaw from the facing.
        // For example, pos (10, 64, -3) facing north gives (10.5, 64, -2.5) with yaw 180.
        entity.moveTo(
                pos.getX() + 0.5,
                pos.getY(),
                pos.getZ() + 0.5,
                state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot(),
                0.0F
        );
        if (entity instanceof Mob mob) {
            // Persistence keeps the spawned mob from despawning naturally once the marker is gone.
            mob.setPersistenceRequired();
        }
        CastleNpcContexts.inherit(entity, marker);
        // A blocked spot or a refused add leaves the marker in place and retries in 20 ticks. The
        // block is removed only after addFreshEntity succeeds.
        if (!level.noCollision(entity) || !level.addFreshEntity(entity)) {
            level.scheduleTick(pos, this, 20);
            return;
        }
        level.removeBlock(pos, false);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // The ticker exists only on the server, for spy markers in the generated state. Blacksmith
        // markers depend on scheduled ticks alone.
        if (level.isClientSide || !spy || !state.getValue(CastleMarkerState.GENERATED)) {
            return null;
        }
        // createTickerHelper yields a ticker only when the requested type is
        // SpyContent.markerType(), so any other block-entity type gets null.
        return createTickerHelper(type, SpyContent.markerType(),
                (tickLevel, tickPos, tickState, entity) ->
                        NpcPlacementEntity.wopServerTick(tickLevel, tickPos, tickState, entity));
    }
}
