// Stand-in for the game's armour maths (written from the mod's calls).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    /** Armour points at or above which the most is taken off: 20 points take 80%. */
    public static final float MAX_ARMOR = 20.0F;
    /** Each armour point takes 1/25 (4%) off a hit. */
    public static final float ARMOR_PER_PERCENT = 25.0F;
    /** However big the hit, armour keeps at least this share of its points. */
    public static final float MIN_ARMOR_SHARE = 0.2F;

    private CombatRules() {
    }

    /**
     * Damage left after armour. A big hit wears armour down: it counts damage / (2 + toughness / 4)
     * points fewer, so toughness keeps more of it against big hits; the points that count stay
     * between a fifth of the armour and 20. For example 10 damage on 20 armour and no toughness
     * counts 15 points and leaves 4 damage.
     */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor,
            float toughness) {
        float wear = damage / (2.0F + toughness / 4.0F);
        float counted = Math.min(MAX_ARMOR, Math.max(armor * MIN_ARMOR_SHARE, armor - wear));
        return damage * (1.0F - counted / ARMOR_PER_PERCENT);
    }
}
