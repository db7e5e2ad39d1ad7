/*
 * Provides one shared instance for sending payloads to the server or to a single player through
 * PacketDistributor, plus static helpers that read the sender and build codecs.
 */
package com.github.prinevo.wrathofpaimon.paimon.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PayloadTransport {
    public static final PayloadTransport INSTANCE = new PayloadTransport();

    private PayloadTransport() {
    }

    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    public void sendTo(CustomPacketPayload payload, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static ServerPlayer sender(IPayloadContext context) {
        // Returns null when the context player is absent or is not a ServerPlayer, so callers must
        // check the result before using it.
        return context.player() instanceof ServerPlayer player ? player : null;
    }

    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder) {
        // Adapts an encoder that takes (message, buffer) to StreamCodec.of, which hands over
        // (buffer, message).
        return StreamCodec.of((buf, msg) -> encoder.accept(msg, buf), decoder::apply);
    }
}
