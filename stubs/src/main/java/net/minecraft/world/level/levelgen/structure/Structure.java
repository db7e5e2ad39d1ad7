// Stand-in for the game's worldgen structure: finds where it starts in a chunk and builds its pieces there (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    // The shared settings field that every structure's codec starts with.
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public StructureSettings settings() {
        return settings;
    }

    // Where in the context's chunk the structure starts, and how to lay out its pieces; empty when it does not fit.
    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    // Runs findGenerationPoint and the stub's piece layout; the start is invalid when nothing was placed.
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) {
            return StructureStart.INVALID_START;
        }
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        StructureStart start = new StructureStart(this, context.chunkPos(), builder.build());
        return start.isValid() ? start : StructureStart.INVALID_START;
    }

    // Data-pack settings shared by all structures. The stand-in has no biomes or terrain adaptation, so none are kept.
    public record StructureSettings() {
        public static final MapCodec<StructureSettings> CODEC = MapCodec.unit(StructureSettings::new);
    }

    // What a structure sees while it picks its start in one chunk.
    public record GenerationContext(ChunkGenerator chunkGenerator, StructureTemplateManager structureTemplateManager,
            RandomSource random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        // The random is seeded from the world seed and the chunk, so the same chunk of the same world gives the same start.
        public GenerationContext(ChunkGenerator chunkGenerator, StructureTemplateManager structureTemplateManager,
                long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
            this(chunkGenerator, structureTemplateManager,
                    RandomSource.create(seed ^ chunkPos.x * 341873128712L ^ chunkPos.z * 132897987541L),
                    seed, chunkPos, heightAccessor);
        }
    }

    // A found start position and the code that adds the pieces.
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
