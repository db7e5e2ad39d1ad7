// Stand-in for NeoForge's packet distributor: sends a payload to the server or to chosen players (written from the mod's calls).
package net.neoforged.neoforge.network;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadChannels.toServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadChannels.toClient(player, payload);
    }

    /** Every other player in the entity's level: as the entity types say, the stand-in's client tracks its whole level. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) {
            throw new IllegalStateException("Cannot send clientbound payloads from the client");
        }
        PayloadChannels.check(payload, PayloadChannels.Flow.CLIENTBOUND);
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player != entity) {
                PayloadChannels.toClient(player, payload);
            }
        }
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload) {
        PayloadChannels.check(payload, PayloadChannels.Flow.CLIENTBOUND);
        for (ServerPlayer player : List.copyOf(level.players())) {
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            if (player != excluded && dx * dx + dy * dy + dz * dz < radius * radius) {
                PayloadChannels.toClient(player, payload);
            }
        }
    }
}
