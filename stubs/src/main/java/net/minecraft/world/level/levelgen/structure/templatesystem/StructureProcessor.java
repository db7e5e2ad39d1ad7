// Stand-in for the game's structure processor: may change or drop each template block as it is placed (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    // The block to place instead of current, or null to drop it. original is the block as stored in the template
    // (template-relative position); current is the block so far, at its world position.
    @Nullable
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos origin, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        return current;
    }

    // The same with the template at hand; by default it calls processBlock.
    @Nullable
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos origin, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings, @Nullable StructureTemplate template) {
        return processBlock(level, origin, pivot, original, current, settings);
    }

    protected abstract StructureProcessorType<?> getType();
}
