/*
 * Marker block for a castle wizard spawn point that, when flagged GENERATED, replaces itself with
 * a wizard. A generated marker is invisible and shapeless and schedules a tick on placement. The
 * tick spawns a wizard whose UUID comes from the block entity, copies the NPC context onto it, and
 * removes the marker once the wizard is added, retrying later on any failure. If an entity with
 * that UUID is already in the level, the marker only removes itself, so one position cannot spawn
 * a duplicate. Hand-placed markers are not generated: they render as a normal block and never
 * spawn anything.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerState;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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

public final class WizardPlacementBlock extends BaseEntityBlock {
    /**
     * The block has no configuration, so a unit codec that builds a new instance is enough.
     */
    private static final MapCodec<WizardPlacementBlock> CODEC = MapCodec.unit(WizardPlacementBlock::new);

    @Override
    protected MapCodec<WizardPlacementBlock> codec() {
        return CODEC;
    }

    public WizardPlacementBlock() {
        // noCollission together with the empty collision shape below lets entities walk through
        // the marker.
        super(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PURPLE)
            .noCollission()
            .noOcclusion()
            .strength(0.25F)
            .noLootTable());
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
        // Uses the opposite of the placer's horizontal direction, so the marker, and later the
        // wizard, faces the player who placed it.
        return defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite())
            .setValue(CastleMarkerState.GENERATED, false);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Generated markers are hidden; hand-placed ones draw their model so builders can see
        // them.
        return state.getValue(CastleMarkerState.GENERATED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The full-cube outline stays selectable only on hand-placed markers.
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
        // A mirror becomes the rotation it implies for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WizardPlacementBlockEntity(pos, state);
    }

    @Override
    public void onPlace(
        BlockState state,
        Level level,
        BlockPos pos,
        BlockState oldState,
        boolean moving
    ) {
        // Only generated markers on the server schedule a spawn attempt, one tick later.
        if (!level.isClientSide && state.getValue(CastleMarkerState.GENERATED)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.getValue(CastleMarkerState.GENERATED)) return;
        // The block entity may not be present yet; retry in 5 ticks.
        if (!(level.getBlockEntity(pos) instanceof WizardPlacementBlockEntity marker)) {
            level.scheduleTick(pos, this, 5);
            return;
        }
        // A wizard with this marker's UUID already exists, so the marker just clears itself.
        if (level.getEntity(marker.identity()) != null) {
            level.removeBlock(pos, false);
            return;
        }

        CastleWizardEntity wizard = FamiliarContent.wizard().create(level);
        // Creation can return null; retry in 20 ticks.
        if (wizard == null) {
            level.scheduleTick(pos, this, 20);
            return;
        }

        // The fixed UUID is what lets the existence check above find this wizard on later ticks.
        wizard.setUUID(marker.identity());
        // Centres the wizard on the block and turns its yaw to match the marker's facing.
        wizard.moveTo(
            pos.getX() + 0.5,
            pos.getY(),
            pos.getZ() + 0.5,
            state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot(),
            0.0F
        );
        wizard.setPersistenceRequired();
        // Runs before the block is removed, while the block entity holding the context still
        // exists.
        CastleNpcContexts.inherit(wizard, level.getBlockEntity(pos));
        // The marker is removed only if the space was clear and the entity was added; otherwise it
        // tries again every 20 ticks.
        if (level.noCollision(wizard) && level.addFreshEntity(wizard)) {
            level.removeBlock(pos, false);
        } else {
            level.scheduleTick(pos, this, 20);
        }
    }
}
