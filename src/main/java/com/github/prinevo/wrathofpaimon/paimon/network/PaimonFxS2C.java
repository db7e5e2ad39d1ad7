/*
 * Describes a visual effect for one boss on the client, keyed by effectId, with an operation code
 * among UPSERT, REMOVE and CLEAR. It also carries move and cue numbers, a from and a to point,
 * radius, age, duration and a seed, all written and read in one fixed order.
 */
package com.github.prinevo.wrathofpaimon.paimon.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PaimonFxS2C(
        ResourceLocation dimension,
        int bossId,
        UUID bossUuid,
        int effectId,
        int operation,
        int move,
        int cue,
        Vec3 from,
        Vec3 to,
        float radius,
        int age,
        int duration,
        int seed
) implements CustomPacketPayload {
    public static final Type<PaimonFxS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PaimonFxS2C> CODEC = StreamCodec.of((buf, msg) -> msg.encode(buf), PaimonFxS2C::decode);
    /**
     * These codes fill the operation field, which is sent as a single byte and read unsigned, so
     * codes must stay within 0 to 255.
     */
    public static final int UPSERT = 0;
    public static final int REMOVE = 1;
    public static final int CLEAR = 2;

    @Override
    public Type<PaimonFxS2C> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf b) {
        b.writeResourceLocation(dimension); b.writeVarInt(bossId); b.writeUUID(bossUuid);
        b.writeVarInt(effectId); b.writeByte(operation); b.writeVarInt(move); b.writeVarInt(cue);
        // seed uses writeInt, a fixed four bytes, where a VarInt would take five for negative or
        // large values.
        vector(b, from); vector(b, to); b.writeFloat(radius); b.writeVarInt(age); b.writeVarInt(duration); b.writeInt(seed);
    }

    public static PaimonFxS2C decode(FriendlyByteBuf b) {
        return new PaimonFxS2C(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readVarInt(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(),
                vector(b), vector(b), b.readFloat(), b.readVarInt(), b.readVarInt(), b.readInt());
    }

    /**
     * Each vector is three doubles, x then y then z, and the reading overload below must keep that
     * order.
     */
    private static void vector(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static Vec3 vector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
}
