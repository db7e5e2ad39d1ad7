/*
 * Clears the combat state kept on a Paimon boss by handing it to each move handler in turn. That
 * covers the persistent state of the halo barrage, crimson horizon, blazing edict and rancor storm
 * moves, plus the passive state of the heavenbreaker rush.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm;

import com.github.prinevo.wrathofpaimon.paimon.combat.moves.BlazingEdictHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.CrimsonHorizonHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.HeavenbreakerRushHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.ImperialHaloBarrageHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.RancorStormHandler;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

public final class PersistentPaimonCombat {
	private PersistentPaimonCombat() {
	}

	public static void clear(PaimonEntity boss) {
		ImperialHaloBarrageHandler.clearPersistent(boss);
		CrimsonHorizonHandler.clearPersistent(boss);
		BlazingEdictHandler.clearPersistent(boss);
		RancorStormHandler.clearPersistent(boss);
		HeavenbreakerRushHandler.clearPassive(boss);
	}
}
