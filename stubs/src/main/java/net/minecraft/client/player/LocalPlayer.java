// Stand-in for Minecraft's local player, mirrored from the server's player each tick.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft.getInstance().gui.show(actionBar ? "actionbar" : "chat", message);
    }

    /** Closing the menu on the client tells the server, which closes its own. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft.getInstance().closeServerMenu();
    }
}
