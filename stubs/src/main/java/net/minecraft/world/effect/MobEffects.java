// Stand-in for the game's vanilla effects: the ones the mod names, registered under their ids (written from the mod's calls).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MobEffects {
    /** Takes away fewer hits' worth of damage: 20% per level, applied where damage is taken. */
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance",
        new MobEffect(MobEffectCategory.BENEFICIAL));
    /** Outlines the entity; nothing else. */
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL));
    /** Instant health: 4 health, doubled per level. */
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL) {
        @Override
        public boolean isInstantenous() {
            return true;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.heal(Math.max(4 << amplifier, 0));
            return true;
        }
    });
    /** One point of magic damage every 25 ticks (halved per level), never below one health. */
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 25 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() > 1.0F) {
                entity.hurt(entity.damageSources().magic(), 1.0F);
            }
            return true;
        }
    });

    /** One health every 50 ticks (halved per level) while hurt. */
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 50 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) {
                entity.heal(1.0F);
            }
            return true;
        }
    });

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.MOB_EFFECT, id, effect);
        return new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, id), effect);
    }
}
