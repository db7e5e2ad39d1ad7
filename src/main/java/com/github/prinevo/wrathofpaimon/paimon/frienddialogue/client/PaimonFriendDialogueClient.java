/*
 * Handles dialogue node packets on the client and picks which screen they affect. An end packet
 * closes the open dialogue screen only when it belongs to the packet's boss. Any other packet
 * updates that screen in place, or opens a new one when none for that boss is showing.
 */
package com.github.prinevo.wrathofpaimon.paimon.frienddialogue.client;

import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendNodeS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class PaimonFriendDialogueClient {
    private PaimonFriendDialogueClient() {}

    public static void accept(FriendNodeS2C packet) {
        Minecraft mc = Minecraft.getInstance();
        // Screen changes are queued onto the client's main thread, not run on the calling thread.
        mc.execute(() -> {
            if (packet.end()) {
                Screen current = mc.screen;
                if (current instanceof PaimonFriendDialogueScreen screen && screen.owner().equals(packet.bossUuid())) {
                    mc.setScreen(null);
                }
                return;
            }

            Screen current = mc.screen;
            if (current instanceof PaimonFriendDialogueScreen screen && screen.owner().equals(packet.bossUuid())) {
                screen.accept(packet);
            } else {
                mc.setScreen(new PaimonFriendDialogueScreen(packet));
            }
        });
    }
}
