/*
 * Builds the blacksmith config spec in a static block: the roll cooldown, the reveal duration, and
 * six-entry lists of rarity weights and stat multipliers, each element checked by its own
 * validator.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CastleConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue COOLDOWN_HOURS;
    public static final ModConfigSpec.IntValue ANIMATION_TICKS;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> WEIGHTS;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> MULTIPLIERS;
    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Accepts 1 to 8760 hours; ForgeMenu multiplies the value by 3,600,000 to get
        // milliseconds.
        COOLDOWN_HOURS = b.comment("Real hours per player's free roll. Offline time counts.")
                .defineInRange("rollCooldownHours", 24, 1, 8760);
        // 20 to 200 ticks; the default of 70 is 3.5 seconds at 20 ticks per second.
        ANIMATION_TICKS = b.comment("Reveal duration in ticks; the result is committed before it starts.")
                .defineInRange("rollAnimationDuration", 70, 20, 200);
        // The defaults sum to 10000, so Common gets 48% and Mythic 0.3%. Each entry must be finite
        // and between 0 and 1,000,000.
        WEIGHTS = b.comment("Common, Uncommon, Rare, Epic, Legendary, Mythic. Relative weights; all-zero falls back to defaults.")
                .defineList("rarityWeights", List.of(4800, 2800, 1500, 650, 220, 30),
                        n -> n instanceof Number v && Double.isFinite(v.doubleValue())
                                && v.doubleValue() >= 0 && v.doubleValue() <= 1_000_000);
        // Each entry must be finite and between 0.1 and 4.
        MULTIPLIERS = b.comment("Stat range scale for the same six rarities; final effects have hard safety caps.")
                .defineList("statRangeMultipliers", List.of(1.0, 1.2, 1.45, 1.7, 2.0, 2.4),
                        n -> n instanceof Number v && Double.isFinite(v.doubleValue())
                                && v.doubleValue() >= 0.1 && v.doubleValue() <= 4);
        SPEC = b.build();
    }
    /**
     * Empty; calling it loads the class, which runs the static block and builds SPEC.
     */
    public static void register() {}
    private CastleConfig() {}
}
