// Stand-in for the game's data shared by mobs spawned together.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
