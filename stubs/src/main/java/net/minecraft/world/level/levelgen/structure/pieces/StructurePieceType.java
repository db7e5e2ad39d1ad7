// Stand-in for the game structure piece type (skeleton; its owner fills it).
package net.minecraft.world.level.levelgen.structure.pieces;

public interface StructurePieceType {
}
