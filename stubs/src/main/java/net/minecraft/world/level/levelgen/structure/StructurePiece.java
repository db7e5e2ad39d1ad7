// Stand-in for the game's structure piece: a box that places its own blocks one chunk at a time and saves itself (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    // Reads the box ("BB", six ints) and depth ("GD") that createTag wrote.
    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), readBox(tag.getIntArray("BB")));
    }

    private static BoundingBox readBox(int[] b) {
        if (b.length != 6) {
            throw new IllegalArgumentException("Structure piece box needs 6 ints, got " + b.length);
        }
        return new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    public StructurePieceType getType() {
        return type;
    }

    public int getGenDepth() {
        return genDepth;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    // Shifts the piece; subclasses that keep their own positions move them too.
    public void move(int x, int y, int z) {
        boundingBox = boundingBox.moved(x, y, z);
    }

    // The saved form: the type id, box and depth, then what the subclass adds.
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        ResourceLocation id = BuiltInRegistries.STRUCTURE_PIECE.getKey(type);
        if (id == null) {
            throw new IllegalStateException("Structure piece type of " + getClass().getName() + " is not registered");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putIntArray("BB", new int[] {boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
                boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()});
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    // Rebuilds a piece from createTag's output through the registered piece type.
    public static StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.parse(tag.getString("id"));
        StructurePieceType type = BuiltInRegistries.STRUCTURE_PIECE.get(id);
        if (type == null) {
            throw new IllegalArgumentException("Unknown structure piece type " + id);
        }
        return type.load(context, tag);
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    // Places the part of the piece that lies in chunkBox (one chunk's column).
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);
}
