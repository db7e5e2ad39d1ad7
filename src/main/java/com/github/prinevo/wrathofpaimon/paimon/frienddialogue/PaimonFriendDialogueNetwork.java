package com.github.prinevo.wrathofpaimon.paimon.frienddialogue;

import com.github.prinevo.wrathofpaimon.paimon.network.PayloadTransport;

public final class PaimonFriendDialogueNetwork {
    private PaimonFriendDialogueNetwork() {
    }

    /**
     * All friend-dialogue packets go through the one shared transport instance.
     */
    public static PayloadTransport channel() {
        return PayloadTransport.INSTANCE;
    }
}
