// Stand-in for the game's chunk: one 16x16 column of a level, read and written by position.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract ChunkStatus getPersistedStatus();

    public abstract BlockState getBlockState(BlockPos pos);

    // Sets the state and returns the one it replaced, or null when nothing changed.
    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    @Nullable
    public abstract BlockEntity getBlockEntity(BlockPos pos);

    // True when the position lies in this chunk's column.
    protected boolean contains(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }
}
