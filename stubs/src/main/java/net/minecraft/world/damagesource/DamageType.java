// Stand-in for the game's damage type: a data entry with its death-message id and the hunger a hit costs (written from the mod's calls).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
