/*
 * Implements PaimonMoveVfx and adds static tick, renderPersistent and clear hooks. Every body is
 * empty, so calling any of them, in any order, draws nothing and keeps no state.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.moves;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonFxCast;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonMoveVfx;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class BlackSunCollapseVfxClient implements PaimonMoveVfx {
    public static void tick() {
    }

    @Override
    public void render(RenderLevelStageEvent event, PaimonFxCast cast) {
    }

    public static void renderPersistent(RenderLevelStageEvent event) {
    }

    public static void clear() {
    }
}
