// Stand-in for the game's structure processor type: the codec that reads one kind of processor (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface StructureProcessorType<P extends StructureProcessor> {
    /** The processor that changes nothing. */
    StructureProcessorType<NopProcessor> NOP = () -> NopProcessor.CODEC;

    MapCodec<P> codec();
}
