// Stand-in for the game worldgen structure (skeleton; its owner fills it).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
