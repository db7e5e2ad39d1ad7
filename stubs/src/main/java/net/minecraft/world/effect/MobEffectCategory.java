// Stand-in for the game's effect categories: good, bad or neither for the one who has it.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
