// Stand-in for the game's active effect: which effect, for how many more ticks, at which level, and how it shows (written from the mod's calls).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    /**
     * Merges the same effect given again: a higher level replaces this one, the same level only
     * lengthens it. Returns whether anything changed.
     */
    public boolean update(MobEffectInstance other) {
        if (other.effect.value() != effect.value()) {
            throw new IllegalArgumentException("Cannot merge " + other + " into " + this);
        }
        if (other.amplifier > amplifier || other.amplifier == amplifier && other.duration > duration) {
            amplifier = other.amplifier;
            duration = other.duration;
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            return true;
        }
        return false;
    }

    /** One game tick on the entity: acts if due and counts down. Returns false once the effect has ended. */
    public boolean tick(LivingEntity entity) {
        if (duration <= 0) {
            return false;
        }
        MobEffect value = effect.value();
        if (value.isInstantenous()) {
            value.applyEffectTick(entity, amplifier);
            duration = 0;
            return false;
        }
        if (value.shouldApplyEffectTickThisTick(duration, amplifier) && !value.applyEffectTick(entity, amplifier)) {
            duration = 0;
            return false;
        }
        duration--;
        return duration > 0;
    }

    @Override
    public String toString() {
        String name = effect.unwrapKey().map(k -> k.location().toString()).orElse(effect.value().toString());
        return name + " x" + (amplifier + 1) + ", Duration: " + duration;
    }
}
