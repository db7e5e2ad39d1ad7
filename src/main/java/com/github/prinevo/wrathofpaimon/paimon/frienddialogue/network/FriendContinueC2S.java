/*
 * A client-to-server packet carrying one UUID: the codec writes and reads it, and the handler
 * queues PaimonFriendDialogueServer.continueLine for the sending player on the main server thread.
 */
package com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network;

import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueServer;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server request to advance the current plain line, for the boss identified by its UUID.
 */
public record FriendContinueC2S(UUID bossUuid) implements CustomPacketPayload {
    /**
     * Both sides must register the payload under this same id.
     */
    public static final Type<FriendContinueC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "friend_continue"));
    /**
     * StreamCodec.of takes the encoder first; the lambda swaps the arguments to fit encode's
     * (message, buffer) order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FriendContinueC2S> CODEC = StreamCodec.of((buf, msg) -> encode(msg, buf), FriendContinueC2S::decode);

    @Override
    public Type<FriendContinueC2S> type() {
        return TYPE;
    }

    public static void encode(FriendContinueC2S msg, FriendlyByteBuf buf) {
        // The UUID travels as two longs; decode must read them in the same order.
        buf.writeUUID(msg.bossUuid);
    }

    public static FriendContinueC2S decode(FriendlyByteBuf buf) {
        return new FriendContinueC2S(buf.readUUID());
    }

    public static void handle(FriendContinueC2S msg, IPayloadContext ctx) {
        // A sender that is not a server player yields null, and the packet is then dropped.
        ServerPlayer player = ctx.player() instanceof ServerPlayer p ? p : null;
        if (player == null) return;
        // continueLine itself checks the session and the node, on the main server thread.
        ctx.enqueueWork(() -> PaimonFriendDialogueServer.continueLine(player, msg.bossUuid));
    }
}
