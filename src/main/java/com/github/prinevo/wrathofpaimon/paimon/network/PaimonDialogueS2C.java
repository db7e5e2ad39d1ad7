/*
 * Pushes a dialogue line to the client, named by a key of at most 128 chars and tied to a boss by
 * dimension, entity id and UUID, with a tick length, the ticks already elapsed, and a flag saying
 * whether it offers a choice.
 */
package com.github.prinevo.wrathofpaimon.paimon.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PaimonDialogueS2C(
        ResourceLocation dimension,
        int bossId,
        UUID bossUuid,
        String key,
        int ticks,
        int elapsed,
        boolean choice
) implements CustomPacketPayload {
    public static final Type<PaimonDialogueS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "dialogue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PaimonDialogueS2C> CODEC = StreamCodec.of((buf, msg) -> msg.encode(buf), PaimonDialogueS2C::decode);

    @Override
    public Type<PaimonDialogueS2C> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf b) {
        // Though all on one line, the order matters: decode reads dimension, id, UUID, key, ticks,
        // elapsed and choice in exactly this sequence.
        b.writeResourceLocation(dimension); b.writeVarInt(bossId); b.writeUUID(bossUuid); b.writeUtf(key, 128); b.writeVarInt(ticks); b.writeVarInt(elapsed); b.writeBoolean(choice);
    }

    public static PaimonDialogueS2C decode(FriendlyByteBuf b) {
        return new PaimonDialogueS2C(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readUtf(128), b.readVarInt(), b.readVarInt(), b.readBoolean());
    }
}
