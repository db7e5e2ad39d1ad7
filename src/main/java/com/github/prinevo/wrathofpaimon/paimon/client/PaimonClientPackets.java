/*
 * Each packet handler runs the level check first and then passes the packet to its subsystem.
 */
package com.github.prinevo.wrathofpaimon.paimon.client;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonArenaClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.client.ui.PaimonDialogueClient;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonArenaS2C;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonDialogueS2C;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonFxS2C;

/** Client-side handlers for Paimon's server-to-client packets. */
public final class PaimonClientPackets {
    private PaimonClientPackets() {}
    /**
     * Checking the level first means a packet that arrives in a new level before its first tick is
     * stored after the old state is cleared, rather than being wiped by the next tick's check.
     */
    public static void fx(PaimonFxS2C packet) { PaimonClientEvents.ensureWorld(); PaimonVfxClient.accept(packet); }
    public static void dialogue(PaimonDialogueS2C packet) { PaimonClientEvents.ensureWorld(); PaimonDialogueClient.accept(packet); }
    public static void arena(PaimonArenaS2C packet) { PaimonClientEvents.ensureWorld(); PaimonArenaClient.accept(packet); }
}
