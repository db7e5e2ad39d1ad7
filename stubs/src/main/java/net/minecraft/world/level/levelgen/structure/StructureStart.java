// Stand-in for the game's structure start: one generated structure, its pieces and their box (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class StructureStart {
    /** A start with no structure and no pieces: "nothing generated here". */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    @Nullable
    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return structure != null && !pieces.isEmpty();
    }

    // The box around all pieces, read fresh so moved pieces count; throws on a start with no pieces.
    public BoundingBox getBoundingBox() {
        List<BoundingBox> boxes = new ArrayList<>();
        for (StructurePiece piece : pieces) {
            boxes.add(piece.getBoundingBox());
        }
        return BoundingBox.encapsulatingBoxes(boxes)
                .orElseThrow(() -> new IllegalStateException("Structure start without pieces has no box"));
    }

    // Lets each piece that reaches into chunkBox place its part; the pivot handed on is the middle of the whole start.
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        if (!isValid()) {
            return;
        }
        BlockPos pivot = getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, pivot);
            }
        }
    }

    // Saved form: the structure's id, the start chunk and every piece; an invalid start saves as id "INVALID".
    public CompoundTag createTag(StructurePieceSerializationContext context, Function<Structure, ResourceLocation> structureIds) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", "INVALID");
            return tag;
        }
        tag.putString("id", structureIds.apply(structure).toString());
        tag.putInt("ChunkX", chunkPos.x);
        tag.putInt("ChunkZ", chunkPos.z);
        ListTag children = new ListTag();
        for (StructurePiece piece : pieces) {
            children.add(piece.createTag(context));
        }
        tag.put("Children", children);
        return tag;
    }

    // Reads createTag's output; a start whose structure is unknown comes back invalid.
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag,
            Function<ResourceLocation, Structure> structures) {
        String id = tag.getString("id");
        if (id.equals("INVALID")) {
            return INVALID_START;
        }
        Structure structure = structures.apply(ResourceLocation.parse(id));
        if (structure == null) {
            return INVALID_START;
        }
        List<StructurePiece> pieces = new ArrayList<>();
        ListTag children = tag.getList("Children", Tag.TAG_COMPOUND);
        for (int i = 0; i < children.size(); i++) {
            pieces.add(StructurePiece.load(context, children.getCompound(i)));
        }
        return new StructureStart(structure, new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ")), pieces);
    }
}
