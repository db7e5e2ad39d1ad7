// Stand-in for the game damage type (skeleton; its owner fills it).
package net.minecraft.world.damagesource;

public class DamageType {
}
