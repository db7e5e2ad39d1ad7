package com.github.prinevo.wrathofpaimon.finish;

import com.github.prinevo.wrathofpaimon.WrathOfPaimon;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = WrathOfPaimon.MODID, bus = EventBusSubscriber.Bus.MOD)
public final class FinishBootstrap {
    private FinishBootstrap() {}

    /**
     * Payload registration fires on both client and server, so network registration happens on each side.
     */
    @SubscribeEvent
    public static void payloads(RegisterPayloadHandlersEvent event) {
        FinishStructureNetwork.register(event);
    }
}
