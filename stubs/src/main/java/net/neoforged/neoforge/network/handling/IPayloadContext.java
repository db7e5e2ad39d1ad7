// Stand-in for NeoForge's payload context: the receiving side's player, and work run on that side.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sender; on the client the local player. */
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable work);
}
