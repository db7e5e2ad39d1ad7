package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Renders one move-specific effect for a cast. */
@FunctionalInterface
public interface PaimonMoveVfx { void render(RenderLevelStageEvent e, PaimonFxCast cast); }
