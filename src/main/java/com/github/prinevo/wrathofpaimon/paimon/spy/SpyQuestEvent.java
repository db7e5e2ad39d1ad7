/*
 * Posted on the NeoForge bus by SpyQuest only after a story step succeeds and is saved, carrying
 * the acting player and which outcome happened.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public final class SpyQuestEvent extends Event {
    private final ServerPlayer player;
    private final Outcome outcome;

    public enum Outcome {
        CONTRACT_COMPLETED,
        CULT_JOINED,
        SPY_REPORTED,
        PAIMON_FOLLOWUP
    }

    public SpyQuestEvent(ServerPlayer player, Outcome outcome) {
        this.player = player;
        this.outcome = outcome;
    }

    public ServerPlayer player() {
        return player;
    }

    public Outcome outcome() {
        return outcome;
    }
}
