// Stand-in for the game's status effect: its category and what it does to the one who has it, tick by tick (written from the mod's calls).
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category) {
        this.category = category;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    /** An instant effect acts once, when it is first ticked, and then ends. */
    public boolean isInstantenous() {
        return false;
    }

    /** Whether applyEffectTick runs on a tick with this much duration left; plain effects never tick. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** Acts on the entity; returning false ends the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
