// Stand-in for the game's server chunk source: chunks within the view distance of a player are loaded; others load when asked to.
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

    /** How far around its chunk a player keeps chunks loaded, as the server's view distance (in chunks). */
    public static final int VIEW_DISTANCE = 10;

    /** The chunk; asked not to load one, null for a chunk that no player keeps loaded. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        if (!load && level.players().stream().map(p -> new ChunkPos(p.blockPosition()))
                .noneMatch(c -> Math.abs(c.x - x) <= VIEW_DISTANCE && Math.abs(c.z - z) <= VIEW_DISTANCE)) {
            return null;
        }
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    /** Keeps chunks loaded; all of them already are. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
