/*
 * Sends one node of a friend dialogue from server to client: the boss, node id, text, styled spans
 * over that text, the choice labels, and whether the conversation ends here. Fields are written in
 * a fixed order with a length cap on each string, and decode reads them back in that same order.
 * PaimonFriendDialogueClient.accept then receives the message on the client main thread.
 */
package com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network;

import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.client.PaimonFriendDialogueClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FriendNodeS2C(UUID bossUuid, int bossId, String nodeId, String text, List<FriendNodeS2C.Rich> rich, List<String> choices, boolean end) implements CustomPacketPayload {

    /**
     * A span of text from start to end, with a color string of at most 16 chars and an effect name
     * of at most 32.
     */
    public record Rich(int start, int end, String color, String effect) {
    }

    public static final Type<FriendNodeS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "friend_node"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FriendNodeS2C> CODEC = StreamCodec.of((buf, msg) -> encode(msg, buf), FriendNodeS2C::decode);

    @Override
    public Type<FriendNodeS2C> type() {
        return TYPE;
    }

    public static void encode(FriendNodeS2C msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.bossUuid);
        buf.writeVarInt(msg.bossId);
        buf.writeUtf(msg.nodeId, 256);
        buf.writeUtf(msg.text, 8192);
        // Each list goes out as a VarInt count followed by its entries, which tells decode how
        // many to read.
        buf.writeVarInt(msg.rich.size());
        for (Rich r : msg.rich) {
            buf.writeVarInt(r.start);
            buf.writeVarInt(r.end);
            buf.writeUtf(r.color, 16);
            buf.writeUtf(r.effect, 32);
        }
        buf.writeVarInt(msg.choices.size());
        for (String choice : msg.choices) buf.writeUtf(choice, 2048);
        buf.writeBoolean(msg.end);
    }

    public static FriendNodeS2C decode(FriendlyByteBuf buf) {
        UUID boss = buf.readUUID();
        int bossId = buf.readVarInt();
        String node = buf.readUtf(256);
        String text = buf.readUtf(8192);
        // Counts are capped on read at 128 spans and 16 choices, which bounds the size of the
        // lists one packet can produce.
        int richCount = Math.min(128, buf.readVarInt());
        List<Rich> rich = new ArrayList<>();
        for (int i = 0; i < richCount; i++)
            rich.add(new Rich(buf.readVarInt(), buf.readVarInt(), buf.readUtf(16), buf.readUtf(32)));
        int choiceCount = Math.min(16, buf.readVarInt());
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < choiceCount; i++) choices.add(buf.readUtf(2048));
        return new FriendNodeS2C(boss, bossId, node, text, rich, choices, buf.readBoolean());
    }

    public static void handle(FriendNodeS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PaimonFriendDialogueClient.accept(msg));
    }
}
