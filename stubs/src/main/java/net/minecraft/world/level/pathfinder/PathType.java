// Stand-in for the game's path node types a mob can weigh.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    OPEN,
    WALKABLE,
    DAMAGE_FIRE,
    DANGER_FIRE
}
