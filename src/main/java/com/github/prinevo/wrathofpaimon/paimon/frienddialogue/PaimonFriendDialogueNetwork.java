/*
 * Registers the friend-dialogue payloads with NeoForge when the mod bus fires the payload
 * registration event. There is one server-to-client node message and two client-to-server
 * messages, one for picking a choice and one for continuing a line. channel() hands the server
 * side the shared PayloadTransport instance it sends nodes through.
 */
package com.github.prinevo.wrathofpaimon.paimon.frienddialogue;

import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendChoiceC2S;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendContinueC2S;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendNodeS2C;
import com.github.prinevo.wrathofpaimon.paimon.network.PayloadTransport;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class PaimonFriendDialogueNetwork {
    private PaimonFriendDialogueNetwork() {
    }

    public static PayloadTransport channel() {
        return PayloadTransport.INSTANCE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All three payloads share registrar version "1", and each is bound to its type, codec and
        // handler in a single chain.
        event.registrar("1")
                .playToClient(FriendNodeS2C.TYPE, FriendNodeS2C.CODEC, FriendNodeS2C::handle)
                .playToServer(FriendChoiceC2S.TYPE, FriendChoiceC2S.CODEC, FriendChoiceC2S::handle)
                .playToServer(FriendContinueC2S.TYPE, FriendContinueC2S.CODEC, FriendContinueC2S::handle);
    }
}
