/*
 * Sends the player's spare-or-not decision about a boss from client to server. The server looks up
 * the boss by entity id in the sender's level. It acts only when that entity is a PaimonEntity
 * whose UUID also matches, and then calls chooseMercy with the spare flag.
 */
package com.github.prinevo.wrathofpaimon.paimon.network;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PaimonMercyC2S(int bossId, UUID bossUuid, boolean spare) implements CustomPacketPayload {
    public static final Type<PaimonMercyC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "mercy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PaimonMercyC2S> CODEC = StreamCodec.of((buf, msg) -> msg.encode(buf), PaimonMercyC2S::decode);

    @Override
    public Type<PaimonMercyC2S> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf b) {
        b.writeVarInt(bossId); b.writeUUID(bossUuid); b.writeBoolean(spare);
    }

    public static PaimonMercyC2S decode(FriendlyByteBuf b) {
        return new PaimonMercyC2S(b.readVarInt(), b.readUUID(), b.readBoolean());
    }

    public static void handle(PaimonMercyC2S message, IPayloadContext context) {
        // The lookup runs inside enqueueWork, so it touches the level on the server's main thread
        // rather than on the network thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            ServerPlayer player = contextPlayer instanceof ServerPlayer p ? p : null;
            if (player == null) return;
            Entity entity = player.serverLevel().getEntity(message.bossId);
            // Because the UUID is checked as well as the id, a message naming an id that now
            // belongs to another entity, or to a non-boss, does nothing.
            if (entity instanceof PaimonEntity boss && boss.getUUID().equals(message.bossUuid)) {
                boss.chooseMercy(player, message.spare);
            }
        });
    }
}
