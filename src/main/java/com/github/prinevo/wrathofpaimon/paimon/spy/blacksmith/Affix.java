/*
 * Defines the contract for one equipment modifier: its category, selection weight, identity,
 * display text, which stacks it may sit on and its base strength. It also has four hooks with
 * empty defaults, which an implementation overrides to react to the wearer's attacks, damage
 * taken, shield blocks and ticks.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

public interface Affix {
    enum Category { OFFENSE, RETALIATION, DEFENSE, SUSTAIN, MOBILITY, PERCEPTION }

    Category category();
    /**
     * Relative weight used when Affixes.roll picks an affix from the pool.
     */
    default int weight() { return 100; }
    String id();
    String name();
    String description();
    boolean accepts(ItemStack stack);
    double basePower();
    /**
     * Formats power as a whole percentage, so 0.25 renders as Strength: 25%.
     */
    default String stat(double power) { return String.format(java.util.Locale.ROOT, "Strength: %.0f%%", power * 100); }

    default void attack(ServerPlayer player, AffixData roll, AffixEvents.Memory memory, AffixHurtEvent event) {}
    default void hurt(ServerPlayer player, AffixData roll, AffixEvents.Memory memory, AffixHurtEvent event) {}
    default void block(ServerPlayer player, AffixData roll, AffixEvents.Memory memory, LivingShieldBlockEvent event) {}
    default void tick(ServerPlayer player, AffixData roll, AffixEvents.Memory memory) {}
}
