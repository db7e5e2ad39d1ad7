// Stand-in for the game's chunk generator; the stand-in's terrain comes from the level itself, so it only travels to structure pieces.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
