// Stand-in for the game's structure type: the codec that reads one kind of structure (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
