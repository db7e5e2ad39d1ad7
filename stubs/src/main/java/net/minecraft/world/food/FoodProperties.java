// Stand-in for the game's food properties: how long the food takes to eat and the effects eating it gives.
package net.minecraft.world.food;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;

public record FoodProperties(float eatSeconds, List<Supplier<MobEffectInstance>> effects) {
    public int eatDurationTicks() {
        return (int) (eatSeconds * 20.0F);
    }
}
