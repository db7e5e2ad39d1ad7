// Stand-in for Minecraft's player abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative building: placed blocks are not taken from the stack. */
    public boolean instabuild;
}
