/*
 * Finalizes castle marker blocks while a structure template is placed. For each block, process
 * leaves it as it is unless its state has the shared GENERATED property and the block is one of
 * the four marker classes. In that case it returns a copy with GENERATED set to true. Position and
 * block entity NBT pass through, so only the state changes. The processor keeps no state, so one
 * shared instance serves every placement.
 */
package com.github.prinevo.wrathofpaimon.paimon.structure;

import com.github.prinevo.wrathofpaimon.paimon.familiar.WizardPlacementBlock;
import com.github.prinevo.wrathofpaimon.paimon.placement.PaimonPlacementBlock;
import com.github.prinevo.wrathofpaimon.paimon.spy.NpcPlacementBlock;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.BookZoneBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class CastleMarkerProcessor extends StructureProcessor {
    /**
     * Holds no state, so this single instance can be handed to any number of placements, and the
     * private constructor keeps it the only one.
     */
    public static final CastleMarkerProcessor INSTANCE = new CastleMarkerProcessor();

    private CastleMarkerProcessor() {
    }

    @Nullable
    @Override
    public StructureTemplate.StructureBlockInfo process(
            LevelReader level,
            BlockPos structureOrigin,
            BlockPos pivot,
            StructureTemplate.StructureBlockInfo original,
            StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings,
            @Nullable StructureTemplate template) {

        // Reads current rather than original, so changes made by processors earlier in the chain
        // are kept.
        BlockState state = current.state();

        // Only touch blocks that carry the marker property.
        if (!state.hasProperty((Property) CastleMarkerState.GENERATED)) {
            return current;
        }

        // Only finalize the known marker blocks, so other blocks sharing the property stay untouched.
        boolean marker =
                state.getBlock() instanceof NpcPlacementBlock
                        || state.getBlock() instanceof WizardPlacementBlock
                        || state.getBlock() instanceof PaimonPlacementBlock
                        || state.getBlock() instanceof BookZoneBlock;

        if (!marker) {
            return current;
        }

        // A new info is built because only the state changes: a marker arriving with
        // generated=false leaves with generated=true at the same position and with the same NBT.
        return new StructureTemplate.StructureBlockInfo(
                current.pos(),
                state.setValue(CastleMarkerState.GENERATED, true),
                current.nbt()
        );
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return StructureProcessorType.NOP;
    }
}
