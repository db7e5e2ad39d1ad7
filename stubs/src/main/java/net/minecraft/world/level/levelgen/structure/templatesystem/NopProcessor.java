// Stand-in for the game's processor that passes every block through unchanged.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

public final class NopProcessor extends StructureProcessor {
    public static final NopProcessor INSTANCE = new NopProcessor();
    public static final MapCodec<NopProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private NopProcessor() {
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return StructureProcessorType.NOP;
    }
}
