// Stand-in for the game's cause of an entity's move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON
}
