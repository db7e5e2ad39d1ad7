// Stand-in for the game's block behaviour base with its Properties and the hooks blocks override (written from the mod's calls).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public float getDestroyTime() {
        return properties.destroyTime;
    }

    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    /**
     * This stub decides only from the occlusion flag, whereas the game passes skylight only when
     * the shape is not a full block and the state holds no fluid.
     */
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !properties.occludes;
    }

    /**
     * This stub gives only 15 or 0, whereas the game gives the level's maximum light for
     * solid-render states and otherwise 0 or 1 from propagatesSkylightDown.
     */
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.occludes ? 15 : 0;
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    /** On the server, after the block is set where another was. */
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
    }

    /** On the server, when the block is replaced by another state. */
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
    }

    /** A scheduled tick that Level.scheduleTick asked for. */
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public static class Properties {
        boolean occludes = true;
        boolean hasCollision = true;
        boolean noLootTable;
        float destroyTime;
        float explosionResistance;
        MapColor mapColor = MapColor.NONE;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() {
            return new Properties();
        }

        public Properties noOcclusion() {
            occludes = false;
            return this;
        }

        public Properties noCollission() {
            hasCollision = false;
            occludes = false;
            return this;
        }

        public Properties noLootTable() {
            noLootTable = true;
            return this;
        }

        public Properties mapColor(MapColor color) {
            mapColor = color;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            pushReaction = reaction;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }
    }
}
