package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.combat.moves.CrimsonHorizonHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.CrimsonHorizonMaximumHandler;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

/** Picks Crimson Horizon, or in the second phase its rare maximum variant (one in five). */
public final class CrimsonHorizonVariant {
    private CrimsonHorizonVariant() {}

    public static PaimonMove create(PaimonEntity boss) {
        // The random value is drawn only in the second phase. There, one roll in five picks the
        // maximum variant.
        return boss.secondPhase() && boss.getRandom().nextInt(5) == 0
                ? new CrimsonHorizonMaximumHandler(boss)
                : new CrimsonHorizonHandler(boss);
    }
}
