/*
 * Holds shared constants: the mod id used as the registry namespace and event-subscriber id, model
 * and hitbox sizes, health values, distance ranges, tick counts and count limits.
 */
package com.github.prinevo.wrathofpaimon.paimon;

public final class PaimonTuning {
    public static final String MOD_ID = "wrathofpaimon";

    public static final float MODEL_SCALE = 1.75f;
    /**
     * Height and width here set the entity type's collision box when PaimonContent registers it.
     */
    public static final float BODY_HEIGHT = 3.45f;
    public static final float BODY_WIDTH = 1.04f;

    public static final double PHASE_ONE_HEALTH = 400.0;
    public static final double PHASE_TWO_HEALTH = 500.0;

    public static final double AGGRO_RANGE = 52.0;
    public static final double ARENA_RANGE = 150.0;
    public static final double PHASE_TWO_ARENA_RANGE = 150.0;
    public static final double LEAVE_DISTANCE = 30.0;
    public static final double LEAVE_DISPLACEMENT = 5.0;
    public static final double MERCY_REACH = 12.0;

    public static final int COLLAPSE_TICKS = 54;
    public static final int REVIVE_TICKS = 116;
    public static final int RESET_AFTER_EMPTY_TICKS = 400;
    public static final int MAX_EFFECTS = 96;
    public static final int MAX_HAZARDS = 48;

    private PaimonTuning() {
    }
}
