/*
 * Forwards tick and clear to PaimonCeremonyClient, while render draws nothing, so this class only
 * drives the shared ceremony effects.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.movement;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy.PaimonCeremonyClient;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class PaimonArenaRisingOrbsVfxClient {
    private PaimonArenaRisingOrbsVfxClient() {}
    public static void tick() { PaimonCeremonyClient.tick(); }
    public static void render(RenderLevelStageEvent event) {}
    public static void clear() { PaimonCeremonyClient.clear(); }
}
