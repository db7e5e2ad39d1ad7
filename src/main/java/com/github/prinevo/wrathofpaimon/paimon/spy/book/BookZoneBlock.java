/*
 * Marker block for a book zone. A normal placement (GENERATED false) renders as a model with a
 * full selection shape but no collision. When placed with GENERATED true, it is invisible and
 * shapeless, and on the server it schedules a tick that registers its position in
 * BookZoneSavedData and then removes itself. If registration fails and the zone is not already
 * known, the tick is rescheduled every 200 ticks. Each placed block carries a BookZoneBlockEntity.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book;

import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BookZoneBlock extends BaseEntityBlock {

    /**
     * The block has no configuration, so the codec just constructs a new instance.
     */
    private static final MapCodec<BookZoneBlock> CODEC =
            MapCodec.unit(BookZoneBlock::new);

    @Override
    protected MapCodec<BookZoneBlock> codec() {
        return CODEC;
    }

    public BookZoneBlock() {
        // Entities pass through it, pistons cannot move it, and it drops nothing when broken.
        super(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_RED)
                        .noCollission()
                        .noOcclusion()
                        .strength(0.25F)
                        .pushReaction(PushReaction.BLOCK)
                        .noLootTable()
        );

        // Normally placed blocks default to the visible, selectable form.
        registerDefaultState(
                stateDefinition.any()
                        .setValue(CastleMarkerState.GENERATED, false)
        );
    }

    @Override
    protected void createBlockStateDefinition(
            final StateDefinition.Builder<Block, BlockState> builder) {

        builder.add(CastleMarkerState.GENERATED);
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // A generated marker renders nothing; only normally placed markers show a model.
        return state.getValue(CastleMarkerState.GENERATED)
                ? RenderShape.INVISIBLE
                : RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {

        return state.getValue(CastleMarkerState.GENERATED)
                ? Shapes.empty()
                : Shapes.block();
    }

    @Override
    public VoxelShape getCollisionShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {

        // Collision is empty in both states, so the block never blocks movement.
        return Shapes.empty();
    }

    @Override
    public VoxelShape getVisualShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context) {

        return state.getValue(CastleMarkerState.GENERATED)
                ? Shapes.empty()
                : Shapes.block();
    }

    @Override
    public VoxelShape getInteractionShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos) {

        return state.getValue(CastleMarkerState.GENERATED)
                ? Shapes.empty()
                : Shapes.block();
    }

    @Override
    public boolean propagatesSkylightDown(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos) {

        // The block never blocks sky light or light passing through it.
        return true;
    }

    @Override
    public int getLightBlock(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos) {

        return 0;
    }

    @Override
    public BlockEntity newBlockEntity(
            final BlockPos pos,
            final BlockState state) {

        return new BookZoneBlockEntity(pos, state);
    }

    @Override
    public void onPlace(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState oldState,
            final boolean moving) {

        // Only generated markers on the server register themselves; a normally placed one never
        // schedules a tick.
        if (!level.isClientSide
                && state.getValue(CastleMarkerState.GENERATED)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    public void tick(
            final BlockState state,
            final ServerLevel level,
            final BlockPos pos,
            final RandomSource random) {

        // Rechecked here because the state at the position may have changed since the tick was
        // scheduled.
        if (!state.getValue(CastleMarkerState.GENERATED)) return;

        final BookZoneSavedData data =
                BookZoneSavedData.get(level.getServer());

        final BookZoneSavedData.Key key =
                new BookZoneSavedData.Key(
                        level.dimension().location(),
                        pos
                );

        // The marker is removed if the zone was already registered or has just been added. When
        // add returns false for a new key (position out of range, or the 2048-zone limit reached),
        // the block stays and tries again.
        if (data.zones().containsKey(key)
                || data.add(level.dimension().location(), pos)) {
            level.removeBlock(pos, false);
            return;
        }

        // About 10 seconds at the normal 20 ticks per second.
        level.scheduleTick(pos, this, 200);
    }
}
