// Stand-in for the game's reason a mob spawns.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    SPAWN_EGG,
    COMMAND,
    EVENT,
    MOB_SUMMONED
}
