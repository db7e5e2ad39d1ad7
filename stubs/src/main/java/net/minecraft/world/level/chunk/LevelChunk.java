// Stand-in for the game's loaded chunk: a view of one 16x16 column of a level; reads and writes go to the level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    // Flag 2: clients see the change; no neighbour updates, as for a direct chunk write.
    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (!contains(pos)) {
            throw new IllegalArgumentException(pos + " is not in chunk " + chunkPos);
        }
        BlockState old = level.getBlockState(pos);
        return level.setBlock(pos, state, 2) ? old : null;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return contains(pos) ? level.getBlockEntity(pos) : null;
    }

    // The level's block entities in this column, keyed by position (a snapshot).
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (BlockEntity entity : level.blockEntities()) {
            if (contains(entity.getBlockPos())) {
                found.put(entity.getBlockPos(), entity);
            }
        }
        return found;
    }
}
