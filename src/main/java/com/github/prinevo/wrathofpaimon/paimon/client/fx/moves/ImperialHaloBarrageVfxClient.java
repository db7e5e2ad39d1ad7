/*
 * Implements PaimonMoveVfx with an empty render body, so a cast routed here produces no drawing
 * and keeps no state at all.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.moves;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonFxCast;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonMoveVfx;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class ImperialHaloBarrageVfxClient implements PaimonMoveVfx {
    @Override
    public void render(RenderLevelStageEvent event, PaimonFxCast cast) {
    }
}
