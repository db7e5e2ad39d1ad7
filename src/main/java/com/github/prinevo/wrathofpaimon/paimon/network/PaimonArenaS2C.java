/*
 * Tells the client about a boss arena: dimension, boss entity id and UUID, a center point, radius,
 * stage number and whether the arena is active. encode and decode must keep the same field order,
 * because the buffer carries no field tags.
 */
package com.github.prinevo.wrathofpaimon.paimon.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PaimonArenaS2C(
        ResourceLocation dimension,
        int bossId,
        UUID bossUuid,
        Vec3 center,
        float radius,
        int stage,
        boolean active
) implements CustomPacketPayload {
    public static final Type<PaimonArenaS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "arena"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PaimonArenaS2C> CODEC = StreamCodec.of((buf, msg) -> msg.encode(buf), PaimonArenaS2C::decode);

    @Override
    public Type<PaimonArenaS2C> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf b) {
        b.writeResourceLocation(dimension); b.writeVarInt(bossId); b.writeUUID(bossUuid);
        // stage goes out as one byte and is read back unsigned, so only values 0 to 255 come back
        // unchanged; center takes three doubles, 24 bytes.
        b.writeDouble(center.x); b.writeDouble(center.y); b.writeDouble(center.z); b.writeFloat(radius); b.writeByte(stage); b.writeBoolean(active);
    }

    public static PaimonArenaS2C decode(FriendlyByteBuf b) {
        return new PaimonArenaS2C(b.readResourceLocation(), b.readVarInt(), b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readUnsignedByte(), b.readBoolean());
    }
}
