// Stand-in for the game's server side of a player's connection: handles the packets the mod hands it.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundSetStructureBlockPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** A structure block's edit screen sent its settings: they are applied for this player. */
    public void handleSetStructureBlock(ServerboundSetStructureBlockPacket packet) {
        packet.applyTo(player);
    }
}
