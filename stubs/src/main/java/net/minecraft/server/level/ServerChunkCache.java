// Stand-in for the game's server chunk source: every chunk of the stand-in's levels is loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    /** Keeps chunks loaded; all of them already are. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
