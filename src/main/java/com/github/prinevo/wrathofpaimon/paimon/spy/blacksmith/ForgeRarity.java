/*
 * Six rarity tiers, each carrying an int color value and a title-case display name, plus a
 * weighted draw. The draw maps a number r onto a tier at or above a floor, using six per-tier
 * weights.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import java.util.List;
import java.util.Locale;

public enum ForgeRarity {
    COMMON(0xBEC2CB),
    UNCOMMON(0x66CB94),
    RARE(0x61B6F4),
    EPIC(0xB78DFA),
    LEGENDARY(0xFFCD63),
    MYTHIC(0xF18AC8);

    public final int color;

    ForgeRarity(int color) {
        this.color = color;
    }

    public String title() {
        // "MYTHIC" becomes "Mythic": the first letter is kept and the rest is lowercased with the
        // root locale.
        return name().substring(0, 1) + name().substring(1).toLowerCase(Locale.ROOT);
    }

    public static ForgeRarity choose(double r, List<? extends Number> w) { return choose(r, w, COMMON); }

    public static ForgeRarity choose(double r, List<? extends Number> w, ForgeRarity floor) {
        // Unusable weights fall back to the default distribution.
        if (w.size() != 6 || w.stream().anyMatch(n -> !Double.isFinite(n.doubleValue()) || n.doubleValue() < 0) || w.stream().mapToDouble(Number::doubleValue).sum() <= 0) w = List.of(4800, 2800, 1500, 650, 220, 30);
        double d = 0.0;
        // d is the total weight of the floor tier and every tier above it, so tiers below the
        // floor cannot be drawn.
        for (int i = floor.ordinal(); i < 6; i++) d += w.get(i).doubleValue();
        if (d <= 0) return floor;
        // r is clamped into [0, 1) and scaled by d. With floor COMMON and the default weights, d
        // is 10000, so r = 0.5 gives p = 5000. Subtracting 4800 leaves 200, and subtracting 2800
        // goes negative, which yields UNCOMMON.
        double p = Math.max(0D, Math.min(Math.nextDown(1D), r)) * d;
        for (int i = floor.ordinal(); i < 6; i++) if ((p -= w.get(i).doubleValue()) < 0) return values()[i];
        // Reached only if p never drops below zero during the loop, so the draw lands on the top
        // tier.
        return MYTHIC;
    }
}
