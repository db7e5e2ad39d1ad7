package com.github.prinevo.wrathofpaimon.finish;

import com.github.prinevo.wrathofpaimon.WrathOfPaimon;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = WrathOfPaimon.MODID, bus = EventBusSubscriber.Bus.MOD)
public final class FinishBootstrap {
    private FinishBootstrap() {}

    /**
     * Common setup fires on both client and server, so network registration happens on each side.
     */
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        FinishStructureNetwork.register();
    }
}
