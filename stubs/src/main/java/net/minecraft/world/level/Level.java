// Stand-in for Minecraft's level: block states over a flat world, block entities and entities (written from the mod's calls).
package net.minecraft.world.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
        ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** The flat overworld: stone below this height, air from it up. */
    public static final int GROUND = 64;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Positions set since the client last mirrored this level. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        if (state != null) {
            return state;
        }
        return dimension == OVERWORLD && pos.getY() < GROUND ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        pos = pos.immutable();
        blocks.put(pos.asLong(), state);
        changed.add(pos);
        BlockEntity entity = getBlockEntity(pos);
        if (entity != null && !(state.hasBlockEntity() && entity.getType().isValid(state))) {
            removeBlockEntity(pos);
            entity = null;
        }
        if (state.hasBlockEntity()) {
            if (entity == null) {
                setBlockEntity(((EntityBlock) state.getBlock()).newBlockEntity(pos, state));
            } else {
                entity.setBlockState(state);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        entity.clearRemoved();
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

    /** The level as it is saved in the world folder: placed blocks, block entities and the time. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag blockList = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", pos);
            block.putString("Block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            blockList.add(block);
        });
        ListTag entityList = new ListTag();
        blockEntities.values().forEach(entity -> entityList.add(entity.saveWithFullMetadata(HolderLookup.Provider.EMPTY)));
        tag.put("Blocks", blockList);
        tag.put("BlockEntities", entityList);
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
            blocks.put(pos.asLong(), BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.getString("Block"))).defaultBlockState());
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
    }
}
