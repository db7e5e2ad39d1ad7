/*
 * Makes the book's melee hit. attack builds a damage source of the book's own damage type, with
 * the book as the direct entity, deals the book's attack damage and, once the hit lands, knocks
 * the target away from the book. partialArmor is a hook on AffixHurtEvent that recomputes the
 * damage of that same type with the victim's armour halved.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixHurtEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Book-specific damage type and its reduced-armour handling. */
public final class CursedBookCombat {
    /**
     * Both attack and partialArmor test for this key, so the type must be in the damage type
     * registry.
     */
    public static final ResourceKey<DamageType> HIT = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "cursed_book_lunge"));

    private CursedBookCombat() {}

    public static boolean attack(CursedBookEntity book, Entity target) {
        // On the client, or against a non-living target, nothing happens and false is returned.
        if (book.level().isClientSide || !(target instanceof LivingEntity living)) return false;
        // getHolderOrThrow throws when the damage type is not registered.
        DamageSource source = new DamageSource(book.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(HIT), book);
        float damage = (float) book.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // When hurt refuses the damage, no knockback is applied and the book's last-hurt target is
        // left unchanged.
        if (!living.hurt(source, damage)) return false;
        // Passes the offset from target to book; knockback uses it to push the target the opposite
        // way, away from the book.
        living.knockback(0.85D, book.getX() - living.getX(), book.getZ() - living.getZ());
        living.hasImpulse = true;
        book.setLastHurtMob(living);
        return true;
    }

    /** Armour counts at half its value against book hits; toughness counts fully. */
    public static void partialArmor(AffixHurtEvent event) {
        if (!event.getSource().is(HIT)) return;
        LivingEntity victim = event.getEntity();
        // Armour is passed at half its value while toughness stays whole; 10 armour is counted as
        // 5.
        event.setAmount(CombatRules.getDamageAfterAbsorb(victim, event.getAmount(), event.getSource(),
                victim.getArmorValue() * 0.5F, (float) victim.getAttributeValue(Attributes.ARMOR_TOUGHNESS)));
    }
}
