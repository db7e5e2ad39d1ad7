/*
 * Loads a castle section's structure NBT from server resources, checks its size, block count and
 * lack of entities against the expected tile, and splits its blocks into 16x16 column fragments
 * that each become their own StructureTemplate. get is the only entry point, and it memoizes
 * results per tile name in a concurrent map so each resource is read and split once. The map is
 * emptied when the server stops, so a later server reads its own resources again. Any read failure
 * or mismatch throws IllegalStateException and yields no slices.
 */
package com.github.prinevo.wrathofpaimon.finish.castle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

// Read each source NBT section once, then turn it into small validated pieces.
// Chunk-local fragments keep every StructurePiece bounding box within 16x16 columns.
@EventBusSubscriber(modid = "wrathofpaimon")
public final class CastleTemplateCache {
    /**
     * Keyed by tile name, not by template id; each stored value is an unmodifiable list.
     */
    private static final ConcurrentHashMap<String, List<Slice>> CACHE = new ConcurrentHashMap<>();

    /**
     * x and z are the fragment's offset inside the section and always multiples of 16; sx and sz
     * are its footprint, at most 16 each, while its height is the full section height.
     */
    public record Slice(
            int x,
            int z,
            int sx,
            int sz,
            StructureTemplate template) {
    }

    private CastleTemplateCache() {
    }

    public static List<Slice> get(ServerLevel level, CastleLayout.Tile tile) {
        // computeIfAbsent stores a result only when load succeeds, so a thrown exception leaves
        // nothing cached and the next call retries; the level matters only on that first
        // successful call.
        return CACHE.computeIfAbsent(tile.name(), key -> load(level, tile));
    }

    /**
     * Builds the three-int NBT list used for both the block "pos" entries and the fragment "size".
     */
    private static ListTag ints(int x, int y, int z) {
        ListTag tag = new ListTag();
        tag.add(IntTag.valueOf(x));
        tag.add(IntTag.valueOf(y));
        tag.add(IntTag.valueOf(z));
        return tag;
    }

    private static List<Slice> load(ServerLevel level, CastleLayout.Tile tile) {
        // A template id such as ns:castle/a resolves to the resource ns:structure/castle/a.nbt.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(tile.template().getNamespace(),
                "structure/" + tile.template().getPath() + ".nbt");
        CompoundTag root;
        // Read the raw structure NBT directly from the server resources.
        try (InputStream input = level.getServer().getResourceManager().getResourceOrThrow(id).open()) {
            root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read castle section: " + id, error);
        }
        // The expected dimensions come from the tile, so a resource of a different size is
        // rejected rather than split on the wrong grid.
        ListTag actualSize = root.getList("size", Tag.TAG_INT);
        if (actualSize.size() != 3 || actualSize.getInt(0) != tile.sx() || actualSize.getInt(1) != tile.sy()
                || actualSize.getInt(2) != tile.sz()) {
            throw new IllegalStateException("Castle section dimensions changed: " + id);
        }
        ListTag source = root.getList("blocks", Tag.TAG_COMPOUND);
        if (source.size() != tile.solidBlocks() || !root.getList("entities", Tag.TAG_COMPOUND).isEmpty()) {
            throw new IllegalStateException("Castle section block/entity count changed: " + id);
        }

        // One bucket per 16x16 column; block positions become column-local.
        int columns = (tile.sx() + 15) / 16;
        // Rounds up: a 40-wide section gives (40+15)/16 = 3 columns, and the last one is 40-32 = 8
        // wide.
        int rows = (tile.sz() + 15) / 16;
        ListTag[] buckets = new ListTag[columns * rows];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new ListTag();
        }
        for (int i = 0; i < source.size(); i++) {
            CompoundTag block = source.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            int x = pos.getInt(0);
            int y = pos.getInt(1);
            int z = pos.getInt(2);
            // A position outside the declared size would index past the bucket array or land in
            // the wrong fragment.
            if (pos.size() != 3 || x < 0 || x >= tile.sx() || y < 0 || y >= tile.sy() || z < 0 || z >= tile.sz()) {
                throw new IllegalStateException("Invalid castle section position: " + id);
            }
            // Example with 3 columns: a block at x=37, z=20 is stored at local (5, y, 4) in bucket
            // (20/16)*3 + 37/16 = 5.
            block.put("pos", ints(x & 15, y, z & 15));
            buckets[(z / 16) * columns + x / 16].add(block);
        }

        List<Slice> result = new ArrayList<>();
        for (int z = 0; z < rows; z++) {
            for (int x = 0; x < columns; x++) {
                ListTag blocks = buckets[z * columns + x];
                // A column with no blocks yields no slice, so the result can have fewer entries
                // than columns*rows.
                if (blocks.isEmpty()) {
                    continue;
                }
                int sx = Math.min(16, tile.sx() - x * 16);
                int sz = Math.min(16, tile.sz() - z * 16);
                CompoundTag chunk = new CompoundTag();
                // Each fragment keeps the source DataVersion and the full palette, so the state
                // indices in its blocks still resolve.
                chunk.putInt("DataVersion", root.getInt("DataVersion"));
                chunk.put("size", ints(sx, tile.sy(), sz));
                chunk.put("palette", root.get("palette"));
                chunk.put("entities", new ListTag());
                chunk.put("blocks", blocks);
                // Slices are added row by row, z outer and x inner, each from a template the
                // structure manager builds from the assembled tag.
                result.add(new Slice(x * 16, z * 16, sx, sz, level.getStructureManager().readStructure(chunk)));
            }
        }
        return List.copyOf(result);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Runs on every server stop so no templates outlive the server whose resources produced
        // them.
        CACHE.clear();
    }
}
