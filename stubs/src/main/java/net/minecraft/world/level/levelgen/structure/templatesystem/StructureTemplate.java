// Stand-in for the game's structure template: saved blocks (position, state, block entity data) that can be placed in a level (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    // Entity entries are kept as saved ({pos, blockPos, nbt}); the stand-in neither captures nor places entities.
    private final List<CompoundTag> entities = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);
    private int dataVersion;

    // One block of a template. pos is template-relative while stored and a world position while being placed;
    // nbt is the block entity data, or null.
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    public Vec3i getSize() {
        return size;
    }

    // Copies the box of the level that starts at origin and spans size: every block (air too) except toIgnore,
    // with its block entity data.
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, @Nullable Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return;
        }
        blocks.clear();
        entities.clear();
        this.size = size;
        for (int y = 0; y < size.getY(); y++) {
            for (int z = 0; z < size.getZ(); z++) {
                for (int x = 0; x < size.getX(); x++) {
                    BlockPos world = origin.offset(x, y, z);
                    BlockState state = level.getBlockState(world);
                    if (toIgnore != null && state.is(toIgnore)) {
                        continue;
                    }
                    BlockEntity entity = level.getBlockEntity(world);
                    CompoundTag nbt = null;
                    if (entity != null) {
                        nbt = entity.saveWithFullMetadata(HolderLookup.Provider.EMPTY);
                        nbt.remove("x");
                        nbt.remove("y");
                        nbt.remove("z");
                    }
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, nbt));
                }
            }
        }
    }

    // Places the blocks with the settings' mirror and rotation, offset by origin. Each block runs through the
    // settings' processors in order (a null result drops it); blocks outside the settings' box are skipped.
    // Block entity data is loaded into the block entity the placed state creates. True when any block was placed.
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        BoundingBox clip = settings.getBoundingBox();
        List<StructureProcessor> processors = List.copyOf(settings.getProcessors());
        boolean placed = false;
        for (StructureBlockInfo stored : blocks) {
            BlockPos world = calculateRelativePosition(settings, stored.pos()).offset(origin);
            if (clip != null && !clip.isInside(world)) {
                continue;
            }
            StructureBlockInfo current = new StructureBlockInfo(world, stored.state(), stored.nbt());
            for (StructureProcessor processor : processors) {
                current = processor.process(level, origin, pivot, stored, current, settings, this);
                if (current == null) {
                    break;
                }
            }
            if (current == null || clip != null && !clip.isInside(current.pos())) {
                continue;
            }
            BlockState state = current.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            level.setBlock(current.pos(), state, flags);
            if (current.nbt() != null) {
                BlockEntity entity = level.getBlockEntity(current.pos());
                if (entity != null) {
                    CompoundTag data = current.nbt().copy();
                    data.putInt("x", current.pos().getX());
                    data.putInt("y", current.pos().getY());
                    data.putInt("z", current.pos().getZ());
                    entity.loadWithComponents(data, HolderLookup.Provider.EMPTY);
                    entity.setChanged();
                }
            }
            placed = true;
        }
        return placed;
    }

    // The world box the template covers when placed at origin with the settings' mirror, rotation and pivot.
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos far = new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1));
        BlockPos a = calculateRelativePosition(settings, new BlockPos(0, 0, 0)).offset(origin);
        BlockPos b = calculateRelativePosition(settings, far).offset(origin);
        return BoundingBox.fromCorners(a, b);
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    // Mirrors (LEFT_RIGHT negates z, FRONT_BACK negates x), then turns about the pivot's x/z, clockwise seen
    // from above: CLOCKWISE_90 takes +x (east) to +z (south). Y is unchanged.
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            case NONE -> {
            }
        }
        int dx = x - pivot.getX();
        int dz = z - pivot.getZ();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(pivot.getX() - dz, y, pivot.getZ() + dx);
            case CLOCKWISE_180 -> new BlockPos(pivot.getX() - dx, y, pivot.getZ() - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(pivot.getX() + dz, y, pivot.getZ() - dx);
        };
    }

    // Writes the template file shape: size, palette of states, blocks {pos, state, nbt?}, entities.
    public CompoundTag save(CompoundTag tag) {
        Map<BlockState, Integer> ids = new LinkedHashMap<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int id = ids.computeIfAbsent(info.state(), state -> ids.size());
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", id);
            if (info.nbt() != null) {
                block.put("nbt", info.nbt().copy());
            }
            blockList.add(block);
        }
        ListTag palette = new ListTag();
        for (BlockState state : ids.keySet()) {
            palette.add(state.save());
        }
        ListTag entityList = new ListTag();
        for (CompoundTag entity : entities) {
            entityList.add(entity.copy());
        }
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", palette);
        tag.put("blocks", blockList);
        tag.put("entities", entityList);
        tag.putInt("DataVersion", dataVersion);
        return tag;
    }

    // Reads what save writes. Unknown block ids read as air; a block whose state index is not in the palette is dropped.
    public void load(CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        dataVersion = tag.getInt("DataVersion");
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(readState(paletteTag.getCompound(i)));
        }
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            int state = block.getInt("state");
            if (state < 0 || state >= palette.size()) {
                continue;
            }
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            CompoundTag nbt = block.contains("nbt", Tag.TAG_COMPOUND) ? block.getCompound("nbt") : null;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(state), nbt));
        }
        ListTag entityList = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) {
            entities.add(entityList.getCompound(i).copy());
        }
    }

    private static ListTag ints(int x, int y, int z) {
        ListTag list = new ListTag();
        list.add(IntTag.valueOf(x));
        list.add(IntTag.valueOf(y));
        list.add(IntTag.valueOf(z));
        return list;
    }

    // {Name: "ns:block", Properties: {...}} as BlockState.save writes it; a malformed name reads as air.
    private static BlockState readState(CompoundTag entry) {
        try {
            return BlockState.load(entry);
        } catch (IllegalArgumentException e) {
            return Blocks.AIR.defaultBlockState();
        }
    }
}
