// Stand-in for the game's per-level structure index: the structure starts placed in a level (written from the mod's calls).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    // Records a generated start; invalid starts are not kept.
    public void addStart(StructureStart start) {
        if (start.isValid()) {
            starts.add(start);
        }
    }

    public List<StructureStart> allStarts() {
        return List.copyOf(starts);
    }

    // The starts whose box reaches into the chunk's column, for structures the predicate accepts.
    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> structurePredicate) {
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        List<StructureStart> found = new ArrayList<>();
        for (StructureStart start : starts) {
            BoundingBox box = start.getBoundingBox();
            if (box.intersects(minX, minZ, minX + 15, minZ + 15) && structurePredicate.test(start.getStructure())) {
                found.add(start);
            }
        }
        return found;
    }
}
