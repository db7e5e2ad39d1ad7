/*
 * Registers the fixed list of affixes and decides which stacks can carry them. A stack qualifies
 * only as a single sword, axe, trident or tagged melee item, or a single armor piece, and each
 * affix's accepts narrows that further. roll picks a rarity from configured weights at or above a
 * minimum, then a rarity multiplier, then an affix by weight, and returns a new AffixData with a
 * fresh instance UUID.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix.Aftershock;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix.Brace;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix.Cadence;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix.Grounded;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix.Riposte;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix.SecondWind;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix.Watchful;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public final class Affixes {
    public static final List<Affix> ALL = List.of(new Cadence(), new Riposte(), new Aftershock(), new Brace(), new SecondWind(), new Grounded(), new Watchful());
    private Affixes() {}
    public static boolean melee(ItemStack stack) {
        // The count must be exactly one, so stacked items never qualify.
        return stack.getCount() == 1 && (stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem || stack.getItem() instanceof TridentItem || stack.is(ItemTags.create(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "affix_melee"))));
    }
    public static boolean armor(ItemStack stack) { return stack.getCount() == 1 && stack.getItem() instanceof ArmorItem; }
    /**
     * True only for a single armor piece made for one of the given slots.
     */
    public static boolean armorSlots(ItemStack stack, EquipmentSlot... slots) { if (!armor(stack)) return false; EquipmentSlot slot = ((ArmorItem) stack.getItem()).getEquipmentSlot(); return java.util.Arrays.asList(slots).contains(slot); }
    /**
     * Linear search returning null for an unknown id, which AffixData.read treats as no affix.
     */
    public static Affix byId(String id) { return ALL.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null); }
    public static List<Affix> pool(ItemStack stack) { return ALL.stream().filter(a -> a.accepts(stack)).toList(); }
    public static AffixData roll(ItemStack stack, RandomSource random) { return roll(stack, random, ForgeRarity.COMMON); }
    public static AffixData roll(ItemStack stack, RandomSource random, ForgeRarity minimum) {
        List<Affix> pool = pool(stack);
        if (pool.isEmpty()) throw new IllegalArgumentException("Unsupported forge item");
        ForgeRarity rarity = ForgeRarity.choose(random.nextDouble(), CastleConfig.WEIGHTS.get(), minimum);
        List<? extends Number> scales = CastleConfig.MULTIPLIERS.get();
        // Configured multipliers apply only when exactly six are present, indexed by rarity
        // ordinal. Otherwise the built-in table applies, so ordinal 2 gets 1.45.
        double scale = scales.size() == 6 ? scales.get(rarity.ordinal()).doubleValue() : new double[]{1, 1.20, 1.45, 1.70, 2, 2.40}[rarity.ordinal()];
        // Weighted pick: with weights 100, 100 and 50, the sum is 250. A choice of 180 drops to 80
        // after the first candidate and to -20 at the second, which is taken. The last entry is
        // the fallback.
        int choice = random.nextInt(pool.stream().mapToInt(Affix::weight).sum());
        Affix affix = pool.get(pool.size() - 1);
        for (Affix candidate : pool) { choice -= candidate.weight(); if (choice < 0) { affix = candidate; break; } }
        // Power is base times rarity scale times a random factor from 0.80 to 1.20, capped at
        // 0.75. For example, base 0.20 at scale 1.45 with factor 1.0 gives 0.29.
        return new AffixData(affix, rarity, Math.min(0.75, affix.basePower() * scale * (0.80 + random.nextDouble() * 0.40)), UUID.randomUUID());
    }
}
