/*
 * Tuning constants for the familiar: health, combat ranges, orb cooldowns, damage and poison
 * durations, riding and beam settings, and brood and rebirth limits. The class has no behaviour
 * and cannot be instantiated, so these values change only by editing them here.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

public final class FamiliarBalance {
    public static final double POWERFUL_SOUL_MIN_MAX_HP = 200;
    public static final int CULT_KILL_TARGET = 100;

    public static final double MAIN_MOTH_MAX_HP = 50;
    public static final double BROOD_MOTH_MAX_HP = 20;
    /**
     * Durations named TICKS are game ticks, which run at 20 per second, so 600 is 30 seconds.
     */
    public static final int MAIN_DEATH_COOLDOWN_TICKS = 600;

    /**
     * Each MIN/MAX pair keeps min at or below max: 8..12 and 7..10 blocks for range, and 26..34
     * and 40..55 ticks for orb cooldown.
     */
    public static final double MAIN_COMBAT_MIN_RANGE = 8;
    public static final double MAIN_COMBAT_MAX_RANGE = 12;
    public static final double BROOD_COMBAT_MIN_RANGE = 7;
    public static final double BROOD_COMBAT_MAX_RANGE = 10;
    public static final int MAIN_ORB_COOLDOWN_MIN = 26;
    public static final int MAIN_ORB_COOLDOWN_MAX = 34;
    public static final int BROOD_ORB_COOLDOWN_MIN = 40;
    public static final int BROOD_ORB_COOLDOWN_MAX = 55;
    public static final double MAIN_ORB_DAMAGE = 5;
    public static final double BROOD_ORB_DAMAGE = 3;
    /**
     * Poison lasts 80 ticks (4 s) from main orbs and 40 ticks (2 s) from brood orbs and from the
     * rider beam.
     */
    public static final int MAIN_ORB_POISON_TICKS = 80;
    public static final int BROOD_ORB_POISON_TICKS = 40;
    public static final float MAIN_ORB_SPEED = 0.78F;
    public static final float BROOD_ORB_SPEED = 0.66F;

    public static final double RIDE_HORIZONTAL_SPEED = 0.72;

    public static final int RIDE_ORB_COOLDOWN_TICKS = 12;
    public static final float RIDE_ORB_SPEED = 1.05F;

    /**
     * The beam hold, interval and recovery values are also in ticks; an interval of 4 ticks comes
     * to five per second.
     */
    public static final int RIDER_BEAM_HOLD_TICKS = 7;
    public static final double RIDER_BEAM_RANGE = 46;
    public static final double RIDER_BEAM_RADIUS = 0.72;
    public static final float RIDER_BEAM_DAMAGE = 3.25F;
    public static final int RIDER_BEAM_DAMAGE_INTERVAL = 4;
    public static final int RIDER_BEAM_POISON_TICKS = 40;
    public static final int RIDER_BEAM_RECOVERY_TICKS = 8;

    public static final double RESTORATION_CLEANSE_COST = 25;
    public static final double BROOD_SPAWN_COST = 100;
    public static final int BROOD_MAX_ACTIVE = 8;
    /**
     * A lifetime of 500 ticks is 25 seconds, and the rebirth protection of 60 ticks is 3 seconds.
     */
    public static final int BROOD_LIFETIME_TICKS = 500;
    public static final double REBIRTH_MAX_HP_MULTIPLIER = 3;
    public static final int REBIRTH_PROTECTION_TICKS = 60;

    private FamiliarBalance() {
    }
}
