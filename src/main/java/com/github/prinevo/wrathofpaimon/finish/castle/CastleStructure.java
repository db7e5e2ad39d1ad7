/*
 * The structure type that decides where the castle goes. It picks a height of 27 to 31, checks
 * that the castle fits the build limits, picks one of the four rotations at random, and centres
 * the footprint on the chunk. It returns a stub holding one CastlePiece, and its codec carries
 * only the standard structure settings.
 */
package com.github.prinevo.wrathofpaimon.finish.castle;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class CastleStructure extends Structure {
    public static final MapCodec<CastleStructure> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance))
                    .apply(instance, CastleStructure::new));

    public CastleStructure(final StructureSettings settings) {
        super(settings);
    }

    @Override public Optional<GenerationStub> findGenerationPoint(final GenerationContext context) {
        // nextInt(5) gives 0–4, so the base height is 27 to 31.
        final int y = 27 + context.random().nextInt(5);
        // No castle is placed if its base is below the minimum build height or its top would pass
        // the maximum; for example, y = 31 needs a maximum of at least 124.
        if (y < context.heightAccessor().getMinBuildHeight()
                || y + CastleLayout.PLACED_HEIGHT > context.heightAccessor().getMaxBuildHeight()) {
            return Optional.empty();
        }
        // Each of the four rotations is equally likely.
        final var rotation = Rotation.values()[context.random().nextInt(Rotation.values().length)];
        // The stub sits at the chunk's centre block, which centredOrigin also centres the
        // footprint on.
        final BlockPos center = new BlockPos(context.chunkPos().getMinBlockX() + 8, y,
                context.chunkPos().getMinBlockZ() + 8);
        final BlockPos origin = CastlePiece.centeredOrigin(
                context.chunkPos().getMinBlockX(), y, context.chunkPos().getMinBlockZ(), rotation);
        return Optional.of(new GenerationStub(center, builder -> builder.addPiece(new CastlePiece(origin, rotation))));
    }

    @Override public StructureType<?> type() {
        return CastleWorldgen.TYPE;
    }
}
