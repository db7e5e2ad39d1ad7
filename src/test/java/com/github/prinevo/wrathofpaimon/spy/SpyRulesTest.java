/*
 * Checks the spy quest's rules in two tests. The first drives three separate SpyStory objects
 * through offers, refusals, mercy, defeat, reporting and discovery, asserting each call's result
 * and the step it leaves behind. The second checks that DialogueTickets returns a ticket only for
 * the exact player, speaker, dimension, nonce and time window, and only once. It then drives a
 * launcher Session to show that a choice clicked out of reach leaves progress at OFFERED.
 */
package com.github.prinevo.wrathofpaimon.spy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.DialogueTickets;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory.Step;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the spy quest rests on: the story's transitions and the dialogue's tickets. */
class SpyRulesTest {
    /**
     * These are random on each class load, so the tests rest only on which ids match, never on
     * their values.
     */
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    private static final UUID BOSS = UUID.randomUUID();

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards; the Session builds
     * its world there.
     */
    @TempDir
    Path world;

    @Test
    void storyStepsMoveOnlyFromTheirOwnStep() {
        SpyStory story = new SpyStory();
        assertEquals(Step.NOT_MET, story.get(A).step());
        assertTrue(story.snapshot().isEmpty(), "reading stores nothing");
        assertFalse(story.accept(A), "not offered yet");
        // The && chain stops at the first false call and fails the assertion, so every step must
        // succeed in order; it shows that a refusal allows a new offer.
        assertTrue(story.offer(A) && story.refuse(A) && story.offer(A) && story.accept(A));
        // Once a player has accepted, neither offer nor refuse may succeed; || would fail the
        // assertion if either returned true.
        assertFalse(story.offer(A) || story.refuse(A));

        // Mercy on B, who was only offered, still returns true; the next line shows that it
        // changes nothing.
        assertTrue(story.offer(B) && story.mercy(B, BOSS, true));
        assertEquals(Step.OFFERED, story.get(B).step(), "mercy moves only an accepted player on");
        assertFalse(story.accept(B) || story.mercy(B, BOSS, false), "too late, and mercy is chosen once");

        assertTrue(story.mercy(A, BOSS, false));
        // A defeat counts only for the same boss id that was passed to mercy.
        assertFalse(story.defeated(A, UUID.randomUUID()), "another Paimon");
        assertTrue(story.defeated(A, BOSS) && story.completeCult(A));
        assertEquals(100, story.get(A).cultReputation());
        assertTrue(story.hasReward(A) && story.declineCult(A) && story.canJoin(A) && story.joinCult(A));
        assertTrue(story.hasCultAccess(A));

        // A second story: A accepts and is spared, while B is only offered, to trace the report
        // path.
        SpyStory spared = new SpyStory();
        spared.offer(A);
        spared.accept(A);
        spared.offer(B);
        spared.mercy(A, BOSS, true);
        // A report without a boss id is refused.
        assertFalse(spared.report(A, null));
        assertTrue(spared.report(A, BOSS));
        assertEquals(SpyStory.WorldState.REPORTED, spared.world());
        // Settling needs both a reporter seen outside and a false argument: the first call lacks
        // the sighting, the second is watched, and only the third settles.
        assertFalse(spared.settleIfUnobserved(false), "no reporter has left yet");
        assertTrue(spared.observedOutside(A));
        assertFalse(spared.settleIfUnobserved(true), "watched");
        assertTrue(spared.settleIfUnobserved(false));
        // After settling, discovery marks the accepted A SPY_DEAD and the merely offered B
        // CONTACT_LOST.
        assertTrue(spared.discover(A) && spared.discover(B));
        assertEquals(Step.SPY_DEAD, spared.get(A).step());
        assertEquals(Step.CONTACT_LOST, spared.get(B).step());
        assertFalse(spared.offer(UUID.randomUUID()), "no offers from a dead spy");
        assertFalse(spared.followUp(A, UUID.randomUUID()));
        assertTrue(spared.followUp(A, BOSS) && spared.hasPaimonAccess(A));
        // A follow-up with the right boss leaves favor at 35 and reputation at -50.
        assertEquals(35, spared.get(A).paimonFavor());
        assertEquals(-50, spared.get(A).cultReputation());

        // A third story: B's report settles the world before A chooses mercy, so A's mercy returns
        // true but lands on CONTACT_LOST.
        SpyStory late = new SpyStory();
        late.offer(A);
        late.accept(A);
        late.offer(B);
        late.accept(B);
        late.mercy(B, BOSS, true);
        late.report(B, BOSS);
        late.observedOutside(B);
        late.settleIfUnobserved(false);
        assertTrue(late.mercy(A, BOSS, true));
        assertEquals(Step.CONTACT_LOST, late.get(A).step(), "the spy died first");
    }

    @Test
    void ticketsAreSingleUseAndBoundToTheirSpeakerPlaceAndTime() {
        DialogueTickets<String> tickets = new DialogueTickets<>();
        UUID player = UUID.randomUUID();
        UUID spy = UUID.randomUUID();
        var ticket = tickets.issue(player, spy, "minecraft:overworld", 100, List.of("OFFER", "LEAVE"));
        // Each of these takes changes one input from the successful take below: speaker,
        // dimension, nonce, or the last argument (2 instead of 1). None may use up the ticket,
        // because the take below still succeeds.
        assertNull(tickets.take(player, UUID.randomUUID(), "minecraft:overworld", ticket.nonce(), 101, 0));
        assertNull(tickets.take(player, spy, "minecraft:the_nether", ticket.nonce(), 101, 0));
        assertNull(tickets.take(player, spy, "minecraft:overworld", UUID.randomUUID(), 101, 0));
        assertNull(tickets.take(player, spy, "minecraft:overworld", ticket.nonce(), 101, 2));
        // Issued at 100, the ticket is accepted at 2499 and refused at 2500, so its window ends at
        // 100 + 2400.
        assertNull(tickets.take(player, spy, "minecraft:overworld", ticket.nonce(), 2500, 0), "expired");
        assertEquals(ticket, tickets.take(player, spy, "minecraft:overworld", ticket.nonce(), 2499, 1));
        assertNull(tickets.take(player, spy, "minecraft:overworld", ticket.nonce(), 2499, 1), "used");

        // A second issue for the same player and spy replaces the first ticket.
        var old = tickets.issue(player, spy, "minecraft:overworld", 100, List.of("OFFER"));
        var current = tickets.issue(player, spy, "minecraft:overworld", 100, List.of("OFFER"));
        assertNull(tickets.take(player, spy, "minecraft:overworld", old.nonce(), 101, 0), "replaced");
        // The sweep uses the same boundary: a ticket from time 100 is gone at 2500. The take at
        // 101 then fails even though 101 lies inside the window.
        tickets.expire(2500);
        assertNull(tickets.take(player, spy, "minecraft:overworld", current.nonce(), 101, -1), "swept when expired");

        // From the launcher: a choice clicked after walking out of the spy's reach is dropped.
        Session s = new Session(world);
        // The spy stands at 2 64 2; the later teleport to 20 64 0 puts the player about 18 blocks
        // away before the click.
        s.run("/summon wrathofpaimon:castle_spy 2 64 2", "tick 2");
        SpyQuestTest.talk(s);
        String out = s.run("key space", "tick 10", "/tp 20 64 0", "click What work?", "tick 2");
        // The client still sends the choice payload, but no friend_node reply follows and the step
        // stays OFFERED.
        assertTrue(out.contains("[payload] wrathofpaimon:spy__choice"), out);
        assertFalse(out.contains("friend_node"), out);
        assertEquals(Step.OFFERED, SpyQuestTest.progress(s).step());
    }
}
