// Stand-in for the game's level: block states over a flat world, block entities, entities, scheduled block ticks,
// collisions and ray clips (written from the mod's calls).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
        ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** The flat overworld: stone below this height, air from it up. */
    public static final int GROUND = 64;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    /** Positions set since the client last mirrored this level. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    protected long gameTime;
    /** Another dimension's flat ground: a block for each height from flatFrom up (none: the level is empty). */
    private List<BlockState> flat = List.of();
    private int flatFrom;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public Difficulty getDifficulty() {
        // Without a server this stub answers NORMAL; the game reads the difficulty from the
        // level's data.
        return getServer() == null ? Difficulty.NORMAL : getServer().getDifficulty();
    }

    public DamageSources damageSources() {
        // A new instance on each call here; the game's level builds one and keeps it.
        return new DamageSources();
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    @Override
    public int getMinBuildHeight() {
        // Fixed for every dimension in this stub; the game takes the height range from the
        // dimension type.
        return -64;
    }

    @Override
    public int getMaxBuildHeight() {
        return 320;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Every chunk of the stand-in's levels is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight() && worldBorder.isWithinBounds(pos);
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return worldBorder.isWithinBounds(from) && worldBorder.isWithinBounds(to);
    }

    // Blocks.

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        if (state != null) {
            return state;
        }
        if (dimension != OVERWORLD) {
            int layer = pos.getY() - flatFrom;
            return layer >= 0 && layer < flat.size() ? flat.get(layer) : Blocks.AIR.defaultBlockState();
        }
        return pos.getY() < GROUND && pos.getY() >= getMinBuildHeight()
            ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /** The layers of a flat generator, from minY up. */
    public void setFlatLayers(int minY, List<BlockState> layers) {
        flatFrom = minY;
        flat = List.copyOf(layers);
    }

    /** The client's copy of a level has the server's ground, as its chunks bring it. */
    protected void copyGround(Level from) {
        flatFrom = from.flatFrom;
        flat = from.flat;
    }

    /** Sets a block; on the server the old block's onRemove and the new one's onPlace run, as in the game. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here: no neighbour or shape updates run, whatever they ask, unlike
        // the game.
        BlockState old = getBlockState(pos);
        if (old == state || pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) {
            return false;
        }
        pos = pos.immutable();
        blocks.put(pos.asLong(), state);
        changed.add(pos);
        if (!isClientSide) {
            old.getBlock().onRemove(old, this, pos, state, false);
        }
        BlockEntity entity = getBlockEntity(pos);
        if (entity != null && !(state.hasBlockEntity() && entity.getType().isValid(state))) {
            removeBlockEntity(pos);
            entity = null;
        }
        if (!isClientSide) {
            state.getBlock().onPlace(state, this, pos, old, false);
        }
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            entity = getBlockEntity(pos);
            if (entity == null) {
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (made != null) {
                    setBlockEntity(made);
                }
            } else {
                entity.setBlockState(state);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Always places air and ignores moving; the game puts the position's fluid back in place
        // of the block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        // The drop flag and the breaker are ignored: no items drop and no break effect plays,
        // unlike the game.
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** The stand-in's client mirrors block changes each tick, so an update needs no packet. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        entity.clearRemoved();
        // No check here that the block at the position allows a block entity; the game's chunk
        // refuses one it does not.
        BlockEntity old = blockEntities.put(entity.getBlockPos().asLong(), entity);
        if (old != null && old != entity) {
            old.setRemoved();
        }
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.asLong());
        if (old != null) {
            old.setRemoved();
        }
    }

    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /** Hands over the positions set since the last call, for the client's mirror. */
    public Set<BlockPos> takeChanges() {
        Set<BlockPos> taken = new LinkedHashSet<>(changed);
        changed.clear();
        return taken;
    }

    // Entities.

    /** A new entity joins the level unless a listener of EntityJoinLevelEvent cancels it. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        // Nothing refuses a removed entity or a UUID already present; the game's server level
        // turns both away.
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Called by Entity.remove: the entity leaves the level. */
    public void onEntityRemoved(Entity entity, Entity.RemovalReason reason) {
        if (entities.remove(entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            entity.onRemovedFromLevel(reason);
        }
    }

    public List<Entity> entityList() {
        return entities;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<? extends Player> players() {
        // Lists only players whose boxes meet this box, about ±3e7 across and ±1e4 high; the
        // game's list holds every player.
        return getEntitiesOfClass(Player.class, new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7));
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public Player getNearestPlayer(Entity entity, double range) {
        Player nearest = null;
        for (Player player : players()) {
            double distance = player.distanceToSqr(entity);
            // Spectators count here; the game leaves them out of this search.
            if (player != entity && (range < 0 || distance < range * range) && (nearest == null || distance < nearest.distanceToSqr(entity))) {
                nearest = player;
            }
        }
        return nearest;
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player player : players()) {
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(x, y, z) < range * range) {
                return true;
            }
        }
        return false;
    }

    // Collision and rays.

    /** The collision boxes of the blocks inside the area. */
    public List<AABB> getBlockCollisions(Entity entity, AABB area) {
        List<AABB> boxes = new ArrayList<>();
        // The entity is ignored, so entity-dependent shapes answer as for no entity; the game
        // builds the context from it.
        CollisionContext context = CollisionContext.empty();
        // Only cells the area touches are read, so a shape taller than its block, such as a
        // fence's, is missed from the cell below; the game widens the scan by one.
        for (int x = Mth.floor(area.minX); x <= Mth.floor(area.maxX); x++) {
            for (int y = Mth.floor(area.minY); y <= Mth.floor(area.maxY); y++) {
                for (int z = Mth.floor(area.minZ); z <= Mth.floor(area.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (!state.isAir()) {
                        for (AABB box : state.getCollisionShape(this, pos, context).toAabbs()) {
                            AABB moved = box.move(x, y, z);
                            if (moved.intersects(area)) {
                                boxes.add(moved);
                            }
                        }
                    }
                }
            }
        }
        return boxes;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only blocks count here; the game's check also counts the world border and entities that
        // collide like boats.
        return getBlockCollisions(entity, box).isEmpty();
    }

    /** How far of the wanted movement the entity's box can go before a block stops it, axis by axis (y, x, z). */
    public Vec3 collide(Entity entity, Vec3 movement) {
        AABB box = entity.getBoundingBox();
        List<AABB> blocks = getBlockCollisions(entity, box.expandTowards(movement));
        double dy = movement.y;
        for (AABB block : blocks) {
            dy = clipAxis(dy, box.minY, box.maxY, block.minY, block.maxY, overlaps(box.minX, box.maxX, block.minX, block.maxX)
                && overlaps(box.minZ, box.maxZ, block.minZ, block.maxZ));
        }
        box = box.move(0, dy, 0);
        double dx = movement.x;
        for (AABB block : blocks) {
            dx = clipAxis(dx, box.minX, box.maxX, block.minX, block.maxX, overlaps(box.minY, box.maxY, block.minY, block.maxY)
                && overlaps(box.minZ, box.maxZ, block.minZ, block.maxZ));
        }
        box = box.move(dx, 0, 0);
        double dz = movement.z;
        for (AABB block : blocks) {
            dz = clipAxis(dz, box.minZ, box.maxZ, block.minZ, block.maxZ, overlaps(box.minX, box.maxX, block.minX, block.maxX)
                && overlaps(box.minY, box.maxY, block.minY, block.maxY));
        }
        return new Vec3(dx, dy, dz);
    }

    private static boolean overlaps(double min, double max, double otherMin, double otherMax) {
        return max > otherMin + 1.0E-7 && min < otherMax - 1.0E-7;
    }

    private static double clipAxis(double move, double min, double max, double blockMin, double blockMax, boolean facing) {
        if (!facing) {
            return move;
        }
        if (move > 0 && max <= blockMin + 1.0E-7) {
            return Math.min(move, blockMin - max);
        }
        if (move < 0 && min >= blockMax - 1.0E-7) {
            return Math.max(move, blockMax - min);
        }
        return move;
    }

    /** Walks the ray block by block and returns the first collision box it meets, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        // Four samples per block of length, so a block clipped only at a corner between samples
        // can be missed; the game visits every block crossed.
        int steps = Math.max(1, (int) Math.ceil(delta.length() * 4));
        BlockPos last = null;
        CollisionContext collision = CollisionContext.empty();
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.add(delta.scale(i / (double) steps)));
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            BlockState state = getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            // VISUAL falls back to the outline shape and the fluid mode is never read, unlike the
            // game.
            VoxelShape shape = context.getBlock() == ClipContext.Block.COLLIDER
                ? state.getCollisionShape(this, pos, collision) : state.getShape(this, pos, collision);
            BlockHitResult best = null;
            for (AABB box : shape.toAabbs()) {
                var hit = box.move(pos.getX(), pos.getY(), pos.getZ()).clip(from, to);
                if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best.getLocation()))) {
                    best = new BlockHitResult(hit.get(), nearestFace(hit.get(), pos), pos);
                }
            }
            if (best != null) {
                return best;
            }
        }
        // A miss always reports UP here; the game takes the face from the ray's direction.
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /**
     * Takes the axis on which the hit lies farthest from the block's centre, so for shapes smaller
     * than a block the face can differ from the one the game reports.
     */
    private static Direction nearestFace(Vec3 hit, BlockPos pos) {
        double x = hit.x - pos.getX() - 0.5;
        double y = hit.y - pos.getY() - 0.5;
        double z = hit.z - pos.getZ() - 0.5;
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ay >= ax && ay >= az) {
            return y > 0 ? Direction.UP : Direction.DOWN;
        }
        if (ax >= az) {
            return x > 0 ? Direction.EAST : Direction.WEST;
        }
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // Sounds and particles: no sound card or GPU here (a sound heard prints its id).

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** On the server, each player (but the one left out) within the sound's range hears it, as the game sends it to them. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        float range = sound.getRange(volume);
        for (Player player : isClientSide ? List.<Player>of() : players()) {
            if (player != except && player.distanceToSqr(x, y, z) < range * range) {
                ((ServerPlayer) player).playNotifySound(sound, source, volume, pitch);
            }
        }
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    // Saving.

    /** The level as it is saved in the world folder: placed blocks, block entities, entities and the time. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag blockList = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag block = state.save();
            block.putLong("Pos", pos);
            blockList.add(block);
        });
        ListTag entityList = new ListTag();
        blockEntities.values().forEach(entity -> entityList.add(entity.saveWithFullMetadata(HolderLookup.Provider.EMPTY)));
        ListTag mobs = new ListTag();
        for (Entity entity : entities) {
            if (!(entity instanceof Player) && !entity.isPassenger()) {
                mobs.add(entity.saveWithId());
            }
        }
        tag.put("Blocks", blockList);
        tag.put("BlockEntities", entityList);
        tag.put("Entities", mobs);
        tag.putLong("Time", gameTime);
        return tag;
    }

    /** Reads what save wrote; each block entity is made from its saved data and gets its onLoad. */
    public void load(CompoundTag tag) {
        gameTime = tag.getLong("Time");
        ListTag blockList = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            BlockPos pos = BlockPos.of(block.getLong("Pos"));
            blocks.put(pos.asLong(), BlockState.load(block));
            changed.add(pos);
        }
        ListTag entityList = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag data = entityList.getCompound(i);
            BlockPos pos = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
            BlockEntity entity = BlockEntity.loadStatic(pos, getBlockState(pos), data, HolderLookup.Provider.EMPTY);
            if (entity != null) {
                setBlockEntity(entity);
            }
        }
        ListTag mobs = tag.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < mobs.size(); i++) {
            CompoundTag data = mobs.getCompound(i);
            var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(data.getString("id")));
            Entity entity = type == null ? null : type.create(this);
            if (entity != null) {
                entity.load(data);
                addLoadedEntity(entity);
            }
        }
    }

    /** An entity read from the level's file joins the level. */
    protected void addLoadedEntity(Entity entity) {
        entity.setLevel(this);
        if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, true)).isCanceled()) {
            entities.add(entity);
            entity.onAddedToLevel();
        }
    }

    /** Blocks of this type get their scheduled tick after the delay; the server level runs them. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }
}
