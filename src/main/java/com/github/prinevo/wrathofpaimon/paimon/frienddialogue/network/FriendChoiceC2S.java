/*
 * Carries a player's pick in a friend dialogue from client to server: the boss UUID plus the
 * chosen option index, written as a UUID then a VarInt. On receipt, the server drops messages
 * whose sender is not a server player or whose index is out of range, then hands the choice to
 * PaimonFriendDialogueServer.choose on the main thread.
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

public record FriendChoiceC2S(UUID bossUuid, int index) implements CustomPacketPayload {
    public static final Type<FriendChoiceC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "friend_choice"));
    /**
     * StreamCodec.of passes (buffer, message), so the lambda swaps them into encode's (message,
     * buffer) order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FriendChoiceC2S> CODEC = StreamCodec.of((buf, msg) -> encode(msg, buf), FriendChoiceC2S::decode);

    @Override
    public Type<FriendChoiceC2S> type() {
        return TYPE;
    }

    public static void encode(FriendChoiceC2S msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.bossUuid);
        buf.writeVarInt(msg.index);
    }

    public static FriendChoiceC2S decode(FriendlyByteBuf buf) {
        return new FriendChoiceC2S(buf.readUUID(), buf.readVarInt());
    }

    public static void handle(FriendChoiceC2S msg, IPayloadContext ctx) {
        ServerPlayer player = ctx.player() instanceof ServerPlayer p ? p : null;
        // The bound of 16 matches the most choices FriendNodeS2C.decode will read, so index 3
        // passes while 16 or -1 is discarded before any work is queued.
        if (player == null || msg.index < 0 || msg.index >= 16) return;
        ctx.enqueueWork(() -> PaimonFriendDialogueServer.choose(player, msg.bossUuid, msg.index));
    }
}
