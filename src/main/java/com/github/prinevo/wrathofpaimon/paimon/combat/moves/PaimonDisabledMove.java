/*
 * Fills a move slot with empty begin and update hooks, so whatever selects it ends at once with no
 * animation, sound or damage.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat.moves;

import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonMove;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

/**
 * Move that does nothing and reports itself as recovering right away.
 */
public final class PaimonDisabledMove extends PaimonMove {
    /**
     * Always carries ROYAL_CLEAVE_CHAIN, whichever slot builds it.
     */
    public PaimonDisabledMove(PaimonEntity boss) { super(boss, MoveId.ROYAL_CLEAVE_CHAIN); }
    @Override protected void begin() {}
    @Override protected void update() {}
    @Override public boolean recovering() { return true; }
}
