/*
 * Drives a FRIENDLY Paimon through its friend dialogue, both with console lines and with
 * FriendChoiceC2S and FriendContinueC2S packets sent straight from the client channel, checking
 * the payloads, screen texts and state each produces. summon() builds the Session, takes the first
 * player, summons Paimon at 3 64 0 and, when asked, spares it; the game, player, boss and id
 * fields it fills are read by the other helpers. hub() reopens the dialogue and steps to the
 * choice hub, and send() posts one choice by index and returns one tick of output. Two tests first
 * write a datapack file into the world folder, before the Session starts, to replace the spy lines
 * or the friend dialogue graph.
 */
package com.github.prinevo.wrathofpaimon.friend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueNetwork;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendChoiceC2S;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendContinueC2S;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpySavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Friendly Paimon through the launcher: the friend dialogue, the story hand-over, the spars and the dialogue's rules. */
class FriendTest {
    @TempDir
    Path world;
    Session game;
    ServerPlayer player;
    PaimonEntity boss;
    String id;

    /** Summons Paimon; the mercy path (debug mercy, SPARE on the mercy screen) makes it FRIENDLY unless told to stop before. */
    private void summon(boolean spare) {
        game = new Session(world);
        player = game.game.server().getPlayers().getFirst();
        summonAgain();
        if (spare) spare();
    }

    private void summonAgain() {
        game.run("/summon wrathofpaimon:paimon 3 64 0", "tick 1");
        // Only living Paimon within 8 blocks of the player are taken, so an earlier dead one is
        // passed over; id is the string used by the interact and attack lines.
        boss = game.game.server().overworld().getEntitiesOfClass(PaimonEntity.class, player.getBoundingBox().inflate(8), PaimonEntity::isAlive).getFirst();
        id = String.valueOf(boss.getId());
    }

    private void spare() {
        game.run("/paimon_debug mercy");
        // Ticks ten at a time, at most 60 rounds (600 ticks), until the screen shows SPARE; the
        // condition does all the work, so the body is empty.
        for (int i = 0; i < 60 && !game.run("tick 10", "screen").contains("text: SPARE"); i++) {
        }
        game.run("click SPARE", "tick 40");
        assertEquals(EncounterState.FRIENDLY, boss.state());
    }

    /** Right-clicks Paimon and goes on from its first line to the hub, whose choices the screen then shows. */
    private String hub() {
        return game.run("interact " + id, "key space", "key space", "key space", "screen");
    }

    private String send(int index) {
        // The choice goes straight to the server for this boss's UUID without the screen, and the
        // tick lets the server answer.
        PaimonFriendDialogueNetwork.channel().sendToServer(new FriendChoiceC2S(boss.getUUID(), index));
        return game.run("tick 1");
    }

    @Test
    void talkingShowsLinesGoesOnPaysForAChoiceAndClosesOnEscape() {
        summon(true);
        // With one diamond in hand the hub shows only Spar and Farewell.
        String out = game.run("give minecraft:diamond", "interact " + id, "tick 1", "key space", "screen");
        assertTrue(out.contains("[payload] wrathofpaimon:friend_node\n[screen] open PaimonFriendDialogueScreen"), out);
        assertTrue(out.contains("[screen] text: Paimon\n[screen] text: You spared me. I do not forget a debt.\n"), out);
        out = game.run("key space", "key space", "screen");
        assertTrue(out.contains("[payload] wrathofpaimon:friend_continue\n[payload] wrathofpaimon:friend_node"), out);
        assertTrue(out.contains("text: What do you want of me?\n[screen] text: Spar with me.\n[screen] text: Farewell.\n"), out);

        // A second diamond makes two, and the reopened hub adds the offering; with no spy story
        // started there is no attendant choice.
        out = game.run("key escape", "screen", "give minecraft:diamond") + hub();
        assertTrue(out.startsWith("[screen] close\n[screen] none\n"), out);
        assertTrue(out.contains("text: Spar with me.\n[screen] text: Take these two diamonds.\n[screen] text: Farewell."), out);
        assertFalse(out.contains("Cult attendant"), out);
        // The offering takes both diamonds and puts a golden apple in slot 0.
        out = game.run("click Take these two diamonds.", "key space", "screen", "inv");
        assertTrue(out.contains("text: A fair offering. Eat this apple and grow strong.\n"), out);
        assertTrue(out.contains("[inv] 0*: 1 minecraft:golden_apple\n"), out);
        assertFalse(out.contains("diamond"), out);
        out = game.run("key space", "screen", "click Thank you, Paimon.", "key space", "screen");
        assertTrue(out.contains("text: Thank you, Paimon.\n"), out);
        assertTrue(out.contains("text: Spar with me.\n[screen] text: Farewell."), out);
        // Farewell sends the choice, and the node sent back closes the screen.
        out = game.run("click Farewell.", "tick 1", "screen");
        assertTrue(out.contains("[payload] wrathofpaimon:friend_choice\n[payload] wrathofpaimon:friend_node\n[screen] close\n[screen] none"), out);
    }

    @Test
    void hubOffersTheStoryAsTheSpyStoryAllowsAndHandsItToTheSpyDialogue() throws IOException {
        Path script = world.resolve("datapacks/test/data/wrathofpaimon/dialogues/castle_spy.json");
        Files.createDirectories(script.getParent());
        // The datapack replaces the castle_spy lines that the spy dialogue shows.
        Files.writeString(script, """
            {"lines": {"report_offer": "Report the attendant?"}, "choices": {"REPORT": "Report", "KEEP_QUIET": "Keep quiet"}}""");
        summon(false);
        SpyStory story = SpySavedData.forEntity(boss).story();
        UUID me = player.getUUID();
        // The story is offered and accepted before the spare, so sparing moves it to
        // PAIMON_SPARED.
        assertTrue(story.offer(me) && story.accept(me));
        spare();
        assertEquals(SpyStory.Step.PAIMON_SPARED, story.get(me).step());
        String out = hub();
        // The story choice comes after Farewell in the hub.
        assertTrue(out.contains("text: Farewell.\n[screen] text: I need to tell you about the Cult attendant.\n"), out);
        out = game.run("click I need to tell you about the Cult attendant.", "key space", "screen");
        assertTrue(out.contains("text: Report the attendant?\n[screen] text: Report\n[screen] text: Keep quiet\n"), out);
        // The friend session is gone: a friend choice now does nothing.
        assertFalse(send(0).contains("friend_node"));

        // Reported: no story choice; once the spy is dead (and found so), the follow-up one.
        assertTrue(story.report(me, boss.getUUID()));
        assertFalse((game.run("key escape") + hub()).contains("attendant"));
        // Each of these story steps must succeed before the follow-up choice appears.
        assertTrue(story.observedOutside(me) && story.settleIfUnobserved(false) && story.discover(me));
        assertTrue((game.run("key escape") + hub()).contains("text: Farewell.\n[screen] text: About the attendant...\n"));
    }

    @Test
    void sparsAgainstThePlayerEndWithPaimonFriendlyAgain() {
        summon(true);
        // A friendly bout closes the screen and starts PHASE_ONE at 400 max health under the Spar
        // bar.
        String out = hub() + game.run("click Spar with me.", "key space", "click A friendly bout.", "tick 1", "screen");
        assertTrue(out.contains("[bossbar] Paimon - Spar 100%\n[payload] wrathofpaimon:friend_node\n[screen] close"), out);
        assertEquals(EncounterState.PHASE_ONE, boss.state());
        assertEquals(400, boss.getMaxHealth());
        // /kill run by the player ends the spar: the player is left at 1 health and Paimon goes
        // back to FRIENDLY.
        out = game.run("/kill", "health");
        assertTrue(out.contains("[chat] Paimon: Yield, mortal. Rest, and try me again.\n"), out);
        assertTrue(out.contains("[health] 1.0 / 20.0"), out);
        assertEquals(EncounterState.FRIENDLY, boss.state());

        // Hold nothing back starts PHASE_TWO at 500 health under the Hard Spar bar.
        out = hub() + game.run("click Spar with me.", "key space", "click Hold nothing back.", "tick 1", "entities");
        assertTrue(out.contains("[bossbar] Paimon - Hard Spar 100%"), out);
        assertTrue(out.contains("[entities] #" + id + " wrathofpaimon:paimon at 3.5 64.0 0.5 health 500.0"), out);
        assertEquals(EncounterState.PHASE_TWO, boss.state());
        // At health 2 and raised to y 70, the attack ends the hard spar in the air; Paimon goes
        // back to FRIENDLY at 400 and within 40 ticks is on the ground with no AI.
        boss.setHealth(2);
        boss.setPos(boss.getX(), 70, boss.getZ());
        out = game.run("tick 1", "attack " + id, "tick 1");
        assertTrue(out.contains("[chat] Paimon: Enough! You have bested me this time.\n"), out);
        assertEquals(EncounterState.FRIENDLY, boss.state());
        assertEquals(400, boss.getHealth());
        game.run("tick 40");
        assertTrue(boss.onGround() && boss.isNoAi(), "a spar ended in the air: Paimon lands and stands still");

        // Moving the player about 97 blocks away ends a friendly bout at once, removing its bar.
        out = hub() + game.run("click Spar with me.", "key space", "click A friendly bout.", "/tp 100 64 0", "tick 1");
        assertTrue(out.contains("[bossbar] Paimon - Spar 100% removed\n") && out.contains("[chat] Paimon: Yield, mortal. Rest, and try me again."), out);
        assertEquals(EncounterState.FRIENDLY, boss.state());
    }

    @Test
    void aChoiceForABossTooFarGoneOrDeadEndsTheDialogueQuietly() {
        summon(true);
        hub();
        // Farewell is clicked from 20 64 0, 16.5 blocks from the boss, and a later choice sent
        // from 0 64 0 still gets no node, so the server has dropped the session.
        String out = game.run("/tp 20 64 0", "click Farewell.", "tick 1", "/tp 0 64 0") + send(1);
        assertFalse(out.contains("friend_node"), out);
        assertTrue(game.run("screen").contains("text: Farewell."), "the screen stays; the server dropped the session");

        game.run("key escape");
        hub();
        // After /wop despawn the choice packet still goes out but no node comes back.
        out = game.run("/wop despawn paimon", "tick 1", "click Farewell.", "tick 1");
        assertTrue(out.contains("[payload] wrathofpaimon:friend_choice") && !out.contains("friend_node"), out);

        game.run("key escape");
        // A new boss is summoned and spared so the killed case starts from a FRIENDLY boss.
        summonAgain();
        spare();
        hub();
        boss.kill();
        out = game.run("click Farewell.", "tick 1");
        assertTrue(out.contains("[payload] wrathofpaimon:friend_choice") && !out.contains("friend_node"), out);
    }

    @Test
    void dialogueRulesConditionsUnknownNodesAndIndexBounds() throws IOException {
        Path graph = world.resolve("datapacks/test/data/wrathofpaimon/dialogues/paimon_friend.json");
        Files.createDirectories(graph.getParent());
        // The graph has no start_node, a has_item condition needing 3 emeralds, an unknown
        // condition type, a reply node leading back to start, and a node with no type.
        Files.writeString(graph, """
            {"nodes": {
              "start": {"type": "choice", "line": {"literal": "Pick."}, "choices": [
                {"literal": "Three emeralds", "conditions": [{"type": "has_item", "id": "minecraft:emerald", "count": 3}]},
                {"literal": "Odd rule", "conditions": [{"type": "no_such_rule"}], "goto_node": "nowhere"},
                {"literal": "Reply", "goto_node": "reply"},
                {"literal": "Untyped", "goto_node": "untyped"}]},
              "reply": {"type": "line", "line": {"literal": "Mine.", "sprite": "x"}, "next": "start"},
              "untyped": {"line": {"literal": "A node without a type ends."}}
            }}""");
        // Sparing comes after the datapack file is written, so the Session loads this graph.
        summon(true);
        // No start_node: "start"; has_item wants the count (2 of 3 hides it); an unknown condition type passes.
        String out = game.run("give minecraft:emerald 2", "interact " + id, "key space", "screen");
        assertTrue(out.contains("text: Pick.\n[screen] text: Odd rule\n[screen] text: Reply\n[screen] text: Untyped\n"), out);
        // The index counts the shown choices: 3 is past them; past 0..15 the packet is dropped; a choice node does not go on.
        PaimonFriendDialogueNetwork.channel().sendToServer(new FriendContinueC2S(boss.getUUID()));
        out = send(3) + send(16) + send(-1);
        assertFalse(out.contains("friend_node"), out);
        // A player's reply is one choice: only index 0 goes on, to next.
        out = send(1) + game.run("screen");
        assertTrue(out.contains("[payload] wrathofpaimon:friend_node\n[screen]  (PaimonFriendDialogueScreen)"), out);
        assertTrue(out.contains("text: Mine.\n"), out);
        // A continue here leaves the reply node waiting for a choice, where index 1 does nothing
        // and index 0 returns to start.
        PaimonFriendDialogueNetwork.channel().sendToServer(new FriendContinueC2S(boss.getUUID()));
        assertFalse((send(1) + game.run("tick 1")).contains("friend_node"));
        assertTrue((send(0) + game.run("key space", "screen")).contains("text: Pick.\n"));
        // An untyped node and an unknown node both end the dialogue.
        assertTrue(send(2).contains("friend_node\n[screen] close"));
        // Reopened with two emeralds, the shown choices start at "Odd rule", so index 0 picks it
        // and its goto_node "nowhere" is unknown.
        game.run("interact " + id);
        assertTrue(send(0).contains("friend_node\n[screen] close"));
        // A third emerald makes three, and the has_item choice is shown again.
        out = game.run("give minecraft:emerald", "interact " + id, "key space", "screen");
        assertTrue(out.contains("text: Pick.\n[screen] text: Three emeralds\n[screen] text: Odd rule\n"), out);
    }
}
