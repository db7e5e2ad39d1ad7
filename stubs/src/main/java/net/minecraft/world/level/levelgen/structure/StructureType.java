// Stand-in for the game structure type (skeleton; its owner fills it).
package net.minecraft.world.level.levelgen.structure;

public interface StructureType<S extends Structure> {
}
