// Stand-in for the game's server level: ticks its entities, block entity tickers and scheduled block ticks; holds its
// players, saved data and structures (written from the mod's calls).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Stands in for the server level with a plain player list, a list of scheduled block ticks that
 * runs due entries in the order they were scheduled, and a chunk source that builds a fresh chunk
 * on each lookup instead of loading and caching chunks as the game does.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public ServerPlayer getPlayerByUUID(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** An entity arriving from another level joins this one. */
    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            entity.setLevel(this);
            players.add(player);
            addLoadedEntity(player);
            for (Entity other : List.copyOf(entityList())) {
                if (other != player) {
                    other.startSeenByPlayer(player);
                }
            }
        } else {
            addFreshEntity(entity);
        }
    }

    public void removePlayerImmediately(ServerPlayer player) {
        for (Entity other : List.copyOf(entityList())) {
            if (other != player) {
                other.stopSeenByPlayer(player);
            }
        }
        players.remove(player);
        entityList().remove(player);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entityList());
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * Each call returns a new chunk object, whereas the game returns the chunk it already holds
     * loaded.
     */
    public LevelChunk getChunkAt(BlockPos pos) {
        return (LevelChunk) chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, null, true);
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    /** The stand-in's levels hold no fluids. */
    public boolean containsAnyLiquid(net.minecraft.world.phys.AABB box) {
        return false;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty());
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, GROUND, 0);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** No GPU here: particles sent to clients are counted, not drawn. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // The game returns how many players the particles were sent to; this returns the particle
        // count asked for.
        return count;
    }

    /**
     * Unlike the game's tick, which also runs weather, time, fluid ticks, chunk ticking and block
     * events, this one only advances game time, then runs scheduled block ticks, block entity
     * tickers and entities. It also ticks block entities before entities, where the game does them
     * after.
     */
    public void tick() {
        gameTime++;
        runScheduledTicks();
        tickBlockEntities();
        for (Entity entity : List.copyOf(entityList())) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                tickEntity(entity);
            }
        }
    }

    private void tickEntity(Entity entity) {
        tickOne(entity);
        for (Entity passenger : List.copyOf(entity.getPassengers())) {
            if (!passenger.isRemoved()) {
                tickOne(passenger);
                entity.positionRider(passenger);
            }
        }
    }

    private void tickOne(Entity entity) {
        if (entity.isPassenger()) {
            entity.rideTick();
        } else {
            entity.tick();
        }
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        if (entity instanceof ServerPlayer player) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos);
            if (state.is(tick.block)) {
                state.getBlock().tick(state, this, tick.pos, random);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntities())) {
            BlockState state = entity.getBlockState();
            if (!entity.isRemoved() && state.getBlock() instanceof EntityBlock block) {
                BlockEntityTicker ticker = block.getTicker(this, state, entity.getType());
                if (ticker != null) {
                    ticker.tick(this, entity.getBlockPos(), state, entity);
                }
            }
        }
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }
}
