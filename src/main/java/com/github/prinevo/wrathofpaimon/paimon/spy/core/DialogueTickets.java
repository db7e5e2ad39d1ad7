/*
 * Keeps at most one ticket per player: issuing replaces any earlier ticket, and take hands it back
 * only if speaker, dimension, nonce, expiry and action index all check out. A successful take also
 * removes the ticket, and expire sweeps out stale ones.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Short-lived, player-bound tickets for the actions of one Spy dialogue page.
 */
public final class DialogueTickets<A> {
    public record Ticket<A>(UUID speaker, String dimension, UUID nonce, long expiresAt, List<A> actions) {
    }

    private final Map<UUID, Ticket<A>> tickets = new HashMap<>();

    public Ticket<A> issue(UUID player, UUID speaker, String dimension, long now, List<A> actions) {
        // The ticket lasts 2400 units of the caller's clock, so one issued at 1000 expires at
        // 3400; the action list is copied so later changes by the caller have no effect.
        var ticket = new Ticket<>(speaker, dimension, UUID.randomUUID(), now + 2400L, List.copyOf(actions));
        tickets.put(player, ticket);
        return ticket;
    }

    /**
     * @param index -1, or an index into the ticket's actions
     */
    public Ticket<A> take(UUID player, UUID speaker, String dimension, UUID nonce, long now, int index) {
        var ticket = tickets.get(player);
        if (ticket == null || !ticket.speaker().equals(speaker) || !ticket.dimension().equals(dimension)
                || !ticket.nonce().equals(nonce) || now >= ticket.expiresAt())
            return null;
        // Index -1 passes this check, as does any index within the action list.
        if (index < -1 || index >= ticket.actions().size())
            return null;
        // Removal makes each ticket single-use, so a second take with the same nonce returns null.
        return tickets.remove(player);
    }

    public void forget(UUID player) {
        tickets.remove(player);
    }

    public void expire(long now) {
        // Uses the same boundary as take: a ticket is expired once now reaches expiresAt.
        tickets.values().removeIf(ticket -> now >= ticket.expiresAt());
    }

    public void clear() {
        tickets.clear();
    }
}
