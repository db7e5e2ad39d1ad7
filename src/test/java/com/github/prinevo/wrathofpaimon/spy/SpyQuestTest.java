package com.github.prinevo.wrathofpaimon.spy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.CastleSpyEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyDialogue;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyQuest;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyQuestEvent;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpySavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The castle spy quest, played from the launcher's console. */
class SpyQuestTest {
    @TempDir
    Path world;

    /** Finishes the typed line, waits for the choices, clicks one and shows the next node. */
    static String say(Session s, String label) {
        return s.run("key space", "tick 10", "click " + label, "tick 2", "key space", "tick 10", "screen");
    }

    /** Right-clicks the spy and shows its first node. */
    static String talk(Session s) {
        return s.run("interact " + spies(s).get(0).getId(), "key space", "tick 10", "screen");
    }

    static ServerPlayer player(Session s) {
        return s.game.server().getPlayerList().getPlayers().get(0);
    }

    static SpyStory.Progress progress(Session s) {
        return SpyQuest.data(player(s)).story().get(player(s).getUUID());
    }

    static List<CastleSpyEntity> spies(Session s) {
        return s.game.server().overworld().getEntitiesOfClass(CastleSpyEntity.class, player(s).getBoundingBox().inflate(40));
    }

    static PaimonEntity paimon(Session s) {
        return s.game.server().overworld().getEntitiesOfClass(PaimonEntity.class, player(s).getBoundingBox().inflate(40)).get(0);
    }

    @Test
    void spyAppearsFromAGeneratedMarkerItsEggOrSummonAndStaysPut() {
        Session s = new Session(world);
        String out = s.run("/setblock 3 64 3 wrathofpaimon:spy_placement[generated=true,facing=west]", "tick 2", "block 3 64 3",
            "give wrathofpaimon:spy_placement", "useon 6 63 6", "tick 40", "block 6 64 6");
        assertTrue(out.contains("[entity] added wrathofpaimon:castle_spy #"), out);
        assertTrue(out.contains("[block] 3, 64, 3 minecraft:air\n"), out);
        assertTrue(out.contains("[block] 6, 64, 6 wrathofpaimon:spy_placement, block entity wrathofpaimon:npc_placement"), out);
        CastleSpyEntity spy = spies(s).get(0);
        assertEquals(new BlockPos(3, 64, 3), spy.blockPosition());
        assertEquals(1, spies(s).size(), "a hand-placed marker spawns nothing");

        out = s.run("attack " + spy.getId());
        int facing = 0;
        for (int tick = 0; tick < 100; tick++) {
            s.run("tick 1");
            // The player stands at 0.5 64 0.5: south-west of the spy, a yaw of 135 degrees.
            facing += Math.abs(Mth.wrapDegrees(spy.getYHeadRot() - 135)) < 5 ? 1 : 0;
        }
        assertTrue(facing > 0, "looks at the player");
        out += s.run("/setblock 0 64 9 wrathofpaimon:spy_placement[generated=true]", "quit");
        assertFalse(out.contains("[entity] hurt"), out);
        assertEquals(20, spy.getHealth());
        assertEquals(new Vec3(3.5, 64, 3.5), spy.position(), "never walks");

        s = new Session(world);
        out = s.run("tick 2", "give wrathofpaimon:castle_spy_spawn_egg", "useon -4 63 0", "/summon wrathofpaimon:castle_spy 0 64 -4", "entities");
        assertTrue(out.contains("[chat] Gave 1 [Cult Attendant Spawn Egg] to Player"), out);
        assertTrue(out.contains("[chat] Summoned new Cult Attendant"), out);
        for (String at : List.of("3.5 64.0 3.5", "0.5 64.0 9.5", "-3.5 64.0 0.5", "0.5 64.0 -3.5")) {
            assertTrue(out.contains("wrathofpaimon:castle_spy at " + at + " health 20.0"), at + "\n" + out);
        }
    }

    @Test
    void talkingOpensTheSpysScreenAndWalksTheOfferAndItsAnswers() {
        Session s = new Session(world);
        s.run("/summon wrathofpaimon:castle_spy 2 64 2", "tick 2");
        String out = talk(s);
        assertTrue(out.contains("[payload] wrathofpaimon:friend_node\n[screen] open PaimonFriendDialogueScreen"), out);
        assertTrue(out.contains("[screen] text: Cult Attendant\n[screen] text: Quiet. I watch this castle for the Cult. "
            + "I may have work for you.\n[screen] text: What work?\n[screen] text: Leave\n"), out);
        assertEquals(SpyStory.Step.OFFERED, progress(s).step());

        out = say(s, "What work?");
        assertTrue(out.contains("[payload] wrathofpaimon:spy__choice\n[payload] wrathofpaimon:friend_node"), out);
        assertTrue(out.contains("The Cult pays well.\n[screen] text: I accept\n[screen] text: What is the pay?\n[screen] text: I refuse"), out);
        assertTrue(say(s, "What is the pay?").contains("Paimon's Riftglass.\n[screen] text: Back\n[screen] text: Leave"));
        say(s, "Back");
        assertTrue(say(s, "I refuse").contains("[screen] text: Your choice. Think it over."));
        assertTrue(say(s, "Continue").contains("[screen] close"));
        assertEquals(SpyStory.Step.DECLINED, progress(s).step());

        assertTrue(talk(s).contains("text: Back again? The offer still stands, if you want it."));
        assertTrue(say(s, "I changed my mind").contains("text: Bring Paimon down and finish him."));
        assertTrue(say(s, "I accept").contains("text: Good. Do not come back until he falls."));
        assertEquals(SpyStory.Step.ACCEPTED, progress(s).step());
        say(s, "Continue");
        out = talk(s) + s.run("key escape", "tick 2");
        assertTrue(out.contains("text: Paimon still lives. Come back when it is done.\n[screen] text: Continue"), out);
        assertTrue(out.contains("[payload] wrathofpaimon:spy__choice\n[screen] close"), out);
    }

    /** Meets the spy, accepts, and has Paimon brought down to the mercy screen. */
    static void acceptAndFaceMercy(Session s) {
        s.run("/summon wrathofpaimon:castle_spy 2 64 2", "tick 2");
        talk(s);
        say(s, "What work?");
        say(s, "I accept");
        s.run("click Continue", "tick 2", "/summon wrathofpaimon:paimon 6 64 6", "tick 2", "/paimon_debug mercy", "tick 200");
    }

    /** Phase two, then the player's lethal blow and the death scene. */
    static String defeat(Session s, PaimonEntity boss) {
        s.run("/paimon_debug phase 2", "tick 2");
        // The Fallen Realm already used: the lethal blow starts the death at home.
        boss.getPersistentData().putBoolean("WopFallenSnapUsed", true);
        boss.hurt(player(s).damageSources().playerAttack(player(s)), 10_000);
        return s.run("tick 300");
    }

    @Test
    void leftToDieThenDefeatedPaysTheRewardAndTheCultTakesThePlayerIn() {
        Session s = new Session(world);
        List<SpyQuestEvent.Outcome> events = new java.util.ArrayList<>();
        NeoForge.EVENT_BUS.addListener(SpyQuestEvent.class, e -> events.add(e.outcome()));
        acceptAndFaceMercy(s);
        s.run("click LEAVE TO DIE", "tick 40");
        assertTrue(talk(s).contains("text: You left him to die, but he still breathes. Finish him."));
        assertEquals(SpyStory.Step.PAIMON_LEFT_TO_DIE, progress(s).step());

        assertTrue(defeat(s, paimon(s)).contains("[entity] removed wrathofpaimon:paimon #"));
        assertEquals(SpyStory.Step.PAIMON_DEFEATED, progress(s).step());
        for (int slot = 0; slot < 36; slot++) {
            s.run("give minecraft:raw_iron 64");
        }
        String out = talk(s);
        assertTrue(out.contains("text: Paimon is dead. Your payment is ready.\n[screen] text: Collect\n[screen] text: Leave"), out);
        out = say(s, "Collect");
        assertTrue(out.contains("text: Your pack is full. Make room and come back.\n[screen] text: Collect\n[screen] text: Leave"), out);
        s.run("hold 0");
        player(s).getInventory().setItem(0, ItemStack.EMPTY);
        out = say(s, "Collect") + s.run("inv");
        assertTrue(out.contains("text: Here is your Riftglass. The Cult would welcome you.\n[screen] text: Tell me about the Cult"), out);
        assertTrue(out.contains("[inv] 0*: 1 wrathofpaimon:ashen_signet"), out);
        assertEquals(SpyStory.Step.COMPLETED_CONTRACT, progress(s).step());
        assertEquals(100, progress(s).cultReputation());

        assertTrue(say(s, "Tell me about the Cult").contains("You take a quota and you fill it. Fail and you pay for it.\n"
            + "[screen] text: Join the Cult\n[screen] text: No thanks"));
        assertTrue(say(s, "No thanks").contains("text: As you wish. The door stays open."));
        assertEquals(SpyStory.Step.CULT_DECLINED, progress(s).step());
        player(s).getInventory().setItem(1, ItemStack.EMPTY);
        s.run("click Continue", "tick 2");
        assertTrue(talk(s).contains("text: The Cult could use someone like you."));
        say(s, "Tell me about the Cult");
        out = say(s, "Join the Cult") + s.run("inv");
        assertTrue(out.contains("text: You are one of us now. Here is your first quota."), out);
        assertTrue(out.contains("[inv] 1: 1 netherman:quota"), out);
        assertTrue(player(s).getPersistentData().getBoolean("AzazelCultist"));
        assertTrue(player(s).getPersistentData().getInt("QuotaTarget") > 0);
        s.run("click Continue", "tick 2");
        assertTrue(talk(s).contains("text: Welcome back, sister or brother of the Cult."));
        assertEquals(List.of(SpyQuestEvent.Outcome.CONTRACT_COMPLETED, SpyQuestEvent.Outcome.CULT_JOINED), events);
    }

    @Test
    void mercyAndTheFinalDeathMoveTheChooserAndTheParticipantsOn() {
        Session s = new Session(world);
        ServerPlayer ally = s.game.server().addPlayer("Ally");
        ServerPlayer bystander = s.game.server().addPlayer("Bystander");
        ally.setPos(-2, 64, -1);
        bystander.setPos(200, 64, 0.5);
        s.run("/summon wrathofpaimon:castle_spy 2 64 2", "tick 2");
        talk(s);
        say(s, "What work?");
        say(s, "I accept");
        SpyStory story = SpySavedData.forEntity(spies(s).get(0)).story();
        for (ServerPlayer other : List.of(ally, bystander)) {
            assertTrue(story.offer(other.getUUID()) && story.accept(other.getUUID()));
        }
        s.run("click Continue", "/summon wrathofpaimon:paimon 6 64 6", "tick 2");
        PaimonEntity boss = paimon(s);
        // Everyone within 170 blocks of Paimon is in the fight; the bystander stands farther away.
        boss.hurt(ally.damageSources().playerAttack(ally), 1);
        s.run("/paimon_debug mercy", "tick 200", "click LEAVE TO DIE", "tick 2");
        assertEquals(SpyStory.Step.PAIMON_LEFT_TO_DIE, story.get(player(s).getUUID()).step());
        assertEquals(SpyStory.Step.PAIMON_LEFT_TO_DIE, story.get(ally.getUUID()).step());
        assertEquals(new SpyStory.Progress(SpyStory.Step.ACCEPTED, SpyStory.Mercy.NONE, null, SpyStory.Departure.PRESENT, 0, 0, 0),
            story.get(bystander.getUUID()), "no part in the fight");

        SpyQuest.onFinalDeath(boss, boss.damageSources().genericKill());
        assertEquals(SpyStory.Step.PAIMON_LEFT_TO_DIE, story.get(player(s).getUUID()).step(), "a kill command is no defeat");
        defeat(s, boss);
        assertEquals(SpyStory.Step.PAIMON_DEFEATED, story.get(player(s).getUUID()).step());
        assertEquals(SpyStory.Step.PAIMON_DEFEATED, story.get(ally.getUUID()).step());
        assertEquals(SpySavedData.EncounterResult.DEFEATED, SpyQuest.data(player(s)).encounterResult());

        // The bystander spared another Paimon and reported the spy, who dies once no one is near.
        assertTrue(story.mercy(bystander.getUUID(), UUID.randomUUID(), true) && story.report(bystander.getUUID(), boss.getUUID()));
        CastleNpcContexts.reported(s.game.server(), CastleNpcContexts.current(player(s)), true);
        ally.setPos(-300, 64, 0);
        s.run("/tp 300 64 0", "tick 20", "/tp 0 64 0");
        String out = talk(s);
        assertTrue(out.contains("text: The attendant is dead. A parcel with your name lies beside him.\n[screen] text: Collect"), out);
        out = say(s, "Collect") + s.run("inv");
        assertTrue(out.contains("text: You take the parcel from the dead attendant."), out);
        assertTrue(out.contains("[inv] 0*: 1 wrathofpaimon:ashen_signet"), out);
    }

    @Test
    void paimonHearsTheReportAndTheSpyDiesOnceNobodyWatches() {
        Session s = new Session(world);
        List<SpyQuestEvent.Outcome> events = new java.util.ArrayList<>();
        NeoForge.EVENT_BUS.addListener(SpyQuestEvent.class, e -> events.add(e.outcome()));
        acceptAndFaceMercy(s);
        s.run("click SPARE", "tick 60");
        assertTrue(talk(s).contains("text: You spared him. Our deal is off."));
        s.run("key escape");
        PaimonEntity boss = paimon(s);
        // The friendly Paimon's hub hands its story choice over here.
        SpyDialogue.openPaimon(player(s), boss);
        String out = s.run("key space", "tick 10", "screen");
        assertTrue(out.contains("[screen] text: Paimon\n[screen] text: You look like you have something to tell me.\n"
            + "[screen] text: There is a spy in your castle\n[screen] text: Never mind"), out);
        assertTrue(say(s, "There is a spy in your castle").contains("text: A spy in my castle? Thank you. I will deal with him."));
        assertEquals(SpyStory.Step.SPY_REPORTED, progress(s).step());
        assertEquals(-50, progress(s).cultReputation());
        assertEquals(25, progress(s).paimonFavor());

        CastleSpyEntity spy = spies(s).get(0);
        s.run("click Continue", "tick 40");
        assertEquals(SpyStory.WorldState.REPORTED, SpyQuest.data(player(s)).story().world(), "watched, the spy lives");
        s.run("/tp 300 64 0", "tick 20", "/tp 0 64 0");
        assertEquals(SpyStory.WorldState.DEAD, SpyQuest.data(player(s)).story().world());
        assertTrue(spy.corpse());
        assertEquals(0.5F, spy.getBbHeight());
        assertTrue(talk(s).contains("text: The attendant is dead. Paimon kept his word."));
        assertEquals(SpyStory.Step.SPY_DEAD, progress(s).step());

        s.run("key escape");
        SpyDialogue.openPaimon(player(s), boss);
        assertTrue(s.run("key space", "tick 10", "screen").contains("text: The attendant? Ask me what you want."));
        assertTrue(say(s, "What happened to the attendant?").contains("text: He is dead. You chose well."));
        assertEquals(SpyStory.Step.COMPLETED_PAIMON, progress(s).step());
        assertEquals(35, progress(s).paimonFavor());
        assertEquals(List.of(SpyQuestEvent.Outcome.SPY_REPORTED, SpyQuestEvent.Outcome.PAIMON_FOLLOWUP), events);

        s.run("key escape", "/wop spy reset Player");
        assertTrue(talk(s).contains("[screen] text: The attendant is dead.\n[screen] text: Continue"));
    }

    @Test
    void adminCommandsDespawnReportAndReset() {
        Session s = new Session(world);
        acceptAndFaceMercy(s);
        s.run("click SPARE", "tick 2");
        String boss = paimon(s).getUUID().toString();
        String out = s.run("/wop spy status Player", "/wop spy reset Player", "/wop spy status Player");
        assertTrue(out.contains("[chat] SpyStory Player: step=PAIMON_SPARED, mercy=SPARED, world=ALIVE, encounter=SPARED, paimon=" + boss), out);
        assertTrue(out.contains("[chat] Reset spy quest memory for Player.\n"
            + "[chat] SpyStory Player: step=NOT_MET, mercy=NONE, world=ALIVE, encounter=SPARED, paimon=none"), out);
        assertTrue(talk(s).contains("text: The fight is over and you had no part in it. I have no deal for you."));
        assertEquals(SpyStory.Step.CONTACT_LOST, progress(s).step());
        out = s.run("key escape", "/wop spy reset_all", "/wop spy status Player");
        assertTrue(out.contains("[chat] Reset the all castle-spy stories and encounter state.\n"
            + "[chat] SpyStory Player: step=NOT_MET, mercy=NONE, world=ALIVE, encounter=UNRESOLVED, paimon=none"), out);
        assertTrue(talk(s).contains("text: Quiet. I watch this castle for the Cult."));

        out = s.run("key escape", "/summon wrathofpaimon:castle_blacksmith -3 64 0", "/wop despawn books", "/wop despawn blacksmith",
            "/wop despawn spy", "/wop despawn paimon", "/summon wrathofpaimon:castle_spy 2 64 2", "/summon wrathofpaimon:paimon 6 64 6",
            "/wop despawn all");
        for (String kind : List.of("0 books", "1 blacksmith", "1 spy", "1 paimon", "2 all")) {
            assertTrue(out.contains("[chat] Removed " + kind + " entities.\n"), kind + "\n" + out);
        }
        assertEquals(null, SpyQuest.data(player(s)).spy(), "the spy's claim is cleared");
    }

    @Test
    void theStoryIsSavedPerCastleAndReadBackOnTheNextStart() {
        Session s = new Session(world);
        s.run("/summon wrathofpaimon:castle_spy 2 64 2", "tick 2");
        talk(s);
        say(s, "What work?");
        say(s, "I accept");
        String scope = CastleNpcContexts.current(player(s)).toString().replace("-", "");
        s.run("quit");
        assertTrue(java.nio.file.Files.exists(world.resolve("data/wrathofpaimon_castle_spy_" + scope + ".dat")));

        s = new Session(world);
        String out = s.run("tick 2", "/wop spy status Player") + talk(s);
        assertTrue(out.contains("[chat] SpyStory Player: step=ACCEPTED, mercy=NONE, world=ALIVE"), out);
        assertTrue(out.contains("text: Paimon still lives. Come back when it is done."), out);
        assertEquals(new BlockPos(2, 64, 2), SpyQuest.data(player(s)).home());
    }

    @Test
    void withoutTheOptionalModTheCultCannotTakeThePlayer() throws Exception {
        Session s = new Session(world);
        s.run("/summon wrathofpaimon:castle_spy 2 64 2", "tick 2");
        talk(s);
        // The contract done the quick way: accepted, Paimon left to die and then defeated, the reward taken.
        UUID id = player(s).getUUID();
        UUID boss = UUID.randomUUID();
        SpySavedData data = SpyQuest.data(player(s));
        assertTrue(data.story().accept(id) && data.story().mercy(id, boss, false) && data.story().defeated(id, boss)
            && data.story().completeCult(id));
        data.setDirty();
        s.run("quit");

        // A new start of the game without the optional mod installed (its entity ids begin again at 1).
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-DdisabledMods=netherman", "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
            "--world", world.toString()).redirectErrorStream(true).start();
        try (var in = game.outputWriter()) {
            in.write(String.join("\n", "tick 2", "interact 1", "key space", "tick 10", "click Tell me about the Cult", "tick 2",
                "key space", "tick 10", "click Join the Cult", "tick 2", "key space", "tick 10", "screen", "inv", "quit", ""));
        }
        String out = new String(game.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(out.contains("[screen] text: The Cult cannot take you in right now.\n[screen] text: Continue"), out);
        assertFalse(out.contains("netherman:quota"), out);
        assertEquals(0, game.waitFor());
    }
}
