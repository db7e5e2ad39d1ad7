// Stand-in for the game's potion-contents component: the effects a potion-like stack gives.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());

    public PotionContents {
        customEffects = List.copyOf(customEffects);
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        return customEffects;
    }
}
