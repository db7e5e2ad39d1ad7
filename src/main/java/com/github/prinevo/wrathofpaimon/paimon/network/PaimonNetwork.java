package com.github.prinevo.wrathofpaimon.paimon.network;

import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientPackets;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Paimon's four payloads: registered on the mod bus, and sent through {@link PayloadTransport}.
 */
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class PaimonNetwork {
    private static final String VERSION = "1";

    private PaimonNetwork() {
    }

    /**
     * The three server-to-client payloads are handled on the client, the mercy choice on the server.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar(VERSION)
                .playToClient(PaimonArenaS2C.TYPE, PaimonArenaS2C.CODEC, (p, ctx) -> PaimonClientPackets.arena(p))
                .playToClient(PaimonDialogueS2C.TYPE, PaimonDialogueS2C.CODEC, (p, ctx) -> PaimonClientPackets.dialogue(p))
                .playToClient(PaimonFxS2C.TYPE, PaimonFxS2C.CODEC, (p, ctx) -> PaimonClientPackets.fx(p))
                .playToServer(PaimonMercyC2S.TYPE, PaimonMercyC2S.CODEC, PaimonMercyC2S::handle);
    }

    /**
     * Sends to every player tracking the boss. Players who start tracking later are caught up by
     * the boss itself.
     */
    public static void tracking(PaimonEntity boss, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntity(boss, payload);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTransport.INSTANCE.sendTo(payload, player);
    }

    /**
     * Called on the client by the mercy screen. The server checks the choice again on receipt.
     */
    public static void choice(int bossId, UUID bossUuid, boolean spare) {
        PayloadTransport.INSTANCE.sendToServer(new PaimonMercyC2S(bossId, bossUuid, spare));
    }
}
