/*
 * Exercises the mod's familiar feature end to end through a console-driven game Session rooted in
 * a temporary world folder. Each test feeds it text commands (chat commands, ticks, key presses,
 * clicks, screen and tooltip dumps) and checks the returned log, whose lines are tagged such as
 * [chat], [entity], [screen] or [tooltip]. Small helpers find the single player, its signet and
 * nearby entities, summon mobs by reading their id from the log, and beat mobs down with repeated
 * fist hits. Log checks are paired with direct reads of signet item data, entity state and saved
 * progress. Some tests quit and reopen a Session on the same folder to prove state is written to
 * the world, and one runs a second JVM with a mod disabled.
 */
package com.github.prinevo.wrathofpaimon.familiar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.familiar.CastleWizardEntity;
import com.github.prinevo.wrathofpaimon.paimon.familiar.CultAzazelBridge;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarManager;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarNetwork;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarProgressData;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarSignetItem;
import com.github.prinevo.wrathofpaimon.paimon.familiar.MothFamiliarEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The familiar played from the launcher's console: the command, the wizard's quest, souls, the moth, its effects. */
class FamiliarTest {
    /**
     * JUnit gives each test its own empty folder; because the world is saved there, a new Session
     * on the same path reloads what the last one wrote.
     */
    @TempDir
    Path world;
    /**
     * Replaced mid-test when the world is reopened, so every helper reads this field at call time
     * rather than keeping an older Session.
     */
    Session game;

    @BeforeEach
    void start() {
        game = new Session(world);
        // Lets the world run one tick before any test reads the player list.
        game.run("tick 1");
    }

    ServerPlayer player() {
        // Takes the first entry of the player list; the tests run with a single player, addressed
        // as Player in the commands.
        return game.game.server().getPlayerList().getPlayers().get(0);
    }

    ItemStack signet() {
        // Looked up on each call, so checks made after a give, bind, reset or death read the stack
        // the inventory holds now.
        return FamiliarManager.anySignet(player());
    }

    <T extends Entity> List<T> all(Class<T> type) {
        // Searches a box grown 80 blocks in every direction around the player's box; anything
        // farther away is not returned, so counts of moths and wizards only cover that range.
        return player().serverLevel().getEntitiesOfClass(type, player().getBoundingBox().inflate(80));
    }

    List<MothFamiliarEntity> moths() {
        return all(MothFamiliarEntity.class);
    }

    /** A mob summoned from the console. */
    LivingEntity summon(String id, String pos) {
        // Summons and runs one tick so the entity is added and logged.
        String out = game.run("/summon " + id + " " + pos, "tick 1");
        // The log names the new mob as "[entity] added <id> #<n>"; the search fails with an
        // exception if that line is absent, because indexOf then gives -1.
        int at = out.indexOf("[entity] added " + id + " #");
        // Splitting on '#' or newline puts the number second: "[entity] added netherman:guardian
        // #42\n..." gives "42", and entity 42 is fetched from the player's level.
        return (LivingEntity) player().level().getEntity(Integer.parseInt(out.substring(at).split("[#\n]")[1]));
    }

    /** The player's fist brings the mob down (its health lowered first, so a few hits do). */
    String kill(LivingEntity mob, int health) {
        // Lowering health to the hit count makes a loop of that many fist hits enough, provided
        // each hit deals at least 1 damage; health 3 means three attacks.
        mob.setHealth(health);
        StringBuilder out = new StringBuilder();
        for (int hit = 0; hit < health; hit++) {
            // The 11 ticks after each attack outlast the ten ticks during which a freshly damaged
            // mob ignores further hits.
            out.append(game.run("attack " + mob.getId(), "tick 11"));
        }
        return out.toString();
    }

    /** Right-clicks the wizard and shows the first page of its line. */
    String talk() {
        // Right-clicks the first wizard in range, presses space and waits ten ticks, then dumps
        // the open screen's text.
        return game.run("interact " + all(CastleWizardEntity.class).get(0).getId(), "key space", "tick 10", "screen");
    }

    String page(String label) {
        // Clicks a dialogue button by its label, then advances and dumps the next page the same
        // way.
        return game.run("click " + label, "tick 2", "key space", "tick 10", "screen");
    }

    static void has(String out, String... lines) {
        for (String line : lines) {
            // Plain substring checks; on failure the message shows the missing line above the
            // whole log.
            assertTrue(out.contains(line), line + "\n---\n" + out);
        }
    }

    @Test
    void theCommandRepliesAndRefuses() {
        // With no signet yet, status stops after signet=none, and the later commands that need a
        // signet answer with the two refusals checked below.
        String out = game.run("/wopfamiliar status Player", "/wopfamiliar souls Player add 5", "/wopfamiliar mode Player brood",
            "/wopfamiliar summon Player", "/wopfamiliar cooldown Player set 5");
        has(out, "[chat] Familiar Player | spy=false | blacksmith=false | mythic=false | signet=none\n",
            "[chat] That player has no Familiar Signet.", "[chat] That player has no finished Familiar Signet.");

        out = game.run("/wopfamiliar skip Player task1", "/wopfamiliar souls Player add 2.5", "/wopfamiliar status Player", "inv");
        has(out, "[chat] Completed Familiar Task I for Player.", "[chat] Soul HP for Player = 2.50",
            "signet=sated | souls=2.50 | mode=Passive | summoned=false | deathCd=0.0s", "[inv] 0*: 1 wrathofpaimon:empty_familiar_signet");
        assertTrue(FamiliarSignetItem.taskOneComplete(signet()));

        // Setting a cooldown removes the summoned moth, so the next summon is refused with the
        // 5.0s left and status shows summoned=false.
        out = game.run("/wopfamiliar bind Player", "/wopfamiliar mode Player rebirth", "/wopfamiliar summon Player", "tick 1",
            "/wopfamiliar cooldown Player set 5", "/wopfamiliar summon Player", "/wopfamiliar status Player");
        has(out, "[chat] Bound a finished Familiar Signet for Player.", "[chat] Familiar mode for Player = Rebirth",
            "[chat] Summoned Player's Moth.\n[entity] added wrathofpaimon:moth_familiar", "[chat] Set Familiar death cooldown for Player to 5s.",
            "[entity] removed wrathofpaimon:moth_familiar", "[chat] Moth is still recovering for 5.0s.",
            "signet=bound | souls=2.50 | mode=Rebirth | summoned=false | deathCd=5.0s");

        out = game.run("/wopfamiliar cooldown Player clear", "/wopfamiliar summon Player", "tick 1", "/wopfamiliar dismiss Player", "tick 1");
        has(out, "[chat] Cleared Familiar death cooldown for Player.", "[chat] Summoned Player's Moth.", "[chat] Dismissed Player's Moth.",
            "[entity] removed wrathofpaimon:moth_familiar");
        assertTrue(moths().isEmpty());

        // Giving more signets while one is bound leaves status at bound; resetting progression
        // clears mythic but keeps the finished signet, seen in slot 2.
        out = game.run("/wopfamiliar skip Player mythic", "/wopfamiliar give Player empty", "/wopfamiliar give Player finished",
            "/wopfamiliar status Player", "/wopfamiliar reset Player progression", "/wopfamiliar status Player", "inv");
        has(out, "[chat] Skipped mythic prerequisite for Player.", "[chat] Gave Player an Empty Familiar Signet.",
            "[chat] Gave Player a finished Familiar Signet.", "mythic=true | signet=bound", "[chat] Reset Familiar progression for Player.",
            "mythic=false | signet=bound", "[inv] 2: 1 wrathofpaimon:familiar_signet");

        // The expected text puts Skipped right after the reset message, so the inv in between
        // prints nothing: reset all leaves the inventory empty, and skip all then ends at 0 souls.
        out = game.run("/wopfamiliar reset Player all", "inv", "/wopfamiliar skip Player all", "/wopfamiliar status Player");
        has(out, "[chat] Reset Familiar progression and Signets for Player.\n[chat] Skipped",
            "[chat] Skipped the full Familiar progression for Player.",
            "Familiar Player | spy=true | blacksmith=true | mythic=true | signet=bound | souls=0");
    }

    @Test
    void theWizardComesFromItsMarkerAndAnswersEachStepOfTheQuest() throws Exception {
        // The marker block is placed and the game quit, so the wizard must appear when the world
        // is loaded again.
        game.run("/setblock 3 64 3 wrathofpaimon:wizard_placement[generated=true,facing=west]", "quit");
        game = new Session(world);
        String out = game.run("tick 2", "block 3 64 3");
        // On load the marker becomes a wizard entity and its block turns to air.
        has(out, "[entity] added wrathofpaimon:castle_wizard #", "[block] 3, 64, 3 minecraft:air\n");
        CastleWizardEntity wizard = all(CastleWizardEntity.class).get(0);

        out = talk();
        has(out, "[sound] wrathofpaimon:finish.dialogue", "[payload] wrathofpaimon:friend_node\n[screen] open PaimonFriendDialogueScreen",
            "[screen] text: Castle Wizard\n[screen] text: You are not ready for a familiar yet.\n[screen] text: Next");
        has(page("Next"), "[payload] wrathofpaimon:familiar__wizard_choice", "[screen] text: Settle the Spy's business first.");

        // Once the prerequisites are skipped, the wizard hands out an empty signet in slot 0.
        game.run("key escape", "/wopfamiliar skip Player prerequisites");
        has(talk() + game.run("inv"), "[screen] text: Take this Hollow Signet. Fill it with souls, then bring it back to me.",
            "[inv] 0*: 1 wrathofpaimon:empty_familiar_signet");
        // The signet records which wizard gave it, by that entity's UUID.
        assertEquals(wizard.getUUID(), FamiliarSignetItem.sourceWizard(signet()));
        has(page("Continue"), "[screen] close");
        has(talk(), "[screen] text: The signet is still hollow. It needs:\n[screen] text: Next");
        has(page("Next"), "[screen] text: Defeat a mob with more than 200 maximum HP and collect its soul with the Signet.");

        game.run("key escape", "/wopfamiliar skip Player task1");
        has(talk(), "[screen] text: The signet is sated. Bring me a Manipulator Stick to bind it.");
        // With the stick in hand, the next talk binds the signet: the stick is used up, one moth
        // is summoned, and the saved progress marks this wizard as claimed for this player.
        game.run("key escape", "give netherman:manipulator_stick");
        out = talk() + game.run("inv");
        has(out, "[sound] wrathofpaimon:finish.bind", "[entity] added wrathofpaimon:moth_familiar",
            "[screen] text: It is done. Your moth is bound to you.", "[inv] 0*: 1 wrathofpaimon:familiar_signet\n");
        assertEquals(0, player().getInventory().countItem(CultAzazelBridge.manipulatorStick()));
        assertTrue(FamiliarSignetItem.isBound(signet()) && FamiliarSignetItem.summoned(signet()));
        assertEquals(1, moths().size());
        assertTrue(FamiliarProgressData.get(game.game.server()).claimed(wizard.getUUID(), player().getUUID()));
        game.run("key escape");
        has(talk(), "[screen] text: Your moth is bound to you already. Keep it close.");

        // After progression is reset but the bound signet is still held, the wizard only greets
        // the awake familiar.
        game.run("key escape", "/wopfamiliar reset Player progression", "/wopfamiliar skip Player prerequisites");
        has(talk(), "[screen] text: Your familiar is awake. Go well.");
        // After a death and respawn the wizard offers a hollow signet again; binding and dying
        // once more makes it refuse a second binding, and a finished signet from elsewhere blocks
        // it too.
        game.run("key escape", "/kill", "tick 1", "respawn", "tick 1");
        has(talk(), "[screen] text: Take this Hollow Signet.");
        game.run("key escape", "/wopfamiliar bind Player", "/kill", "tick 1", "respawn", "tick 1");
        has(talk(), "[screen] text: I bound a familiar for you once. I will not do it twice.");
        game.run("key escape", "/wopfamiliar reset Player progression", "/wopfamiliar skip Player prerequisites",
            "/wopfamiliar give Player finished");
        has(talk(), "[screen] text: Another binding already holds you. I cannot add mine.");
        // Quitting saves the world for the second process below.
        game.run("quit");

        // The game started again without the optional mod: the wizard (now #1) lacks the binding's parts.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-DdisabledMods=netherman", "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
            "--world", world.toString()).redirectErrorStream(true).start();
        // Commands go to the child's standard input; closing the writer ends that input.
        try (var in = child.outputWriter()) {
            // The trailing empty string adds a final newline so the quit line is complete.
            in.write(String.join("\n", "tick 2", "interact 1", "key space", "tick 10", "screen", "quit", ""));
        }
        // Reads until the child closes its output, which holds standard error as well.
        out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        has(out, "[screen] text: I cannot bind a familiar in this world. It lacks: Divine Chariot Azazel, True Azazel, Manipulator Stick.");
        // The child must also exit with status 0.
        assertEquals(0, child.waitFor());
    }

    @Test
    void killsFillTheHollowSignetUntilItIsSated() {
        // An empty signet in the inventory is what collects the souls of kills.
        game.run("/wopfamiliar give Player empty", "tick 1");
        String out = kill(summon("netherman:guardian", "0 64 2"), 3) + game.run("tick 10");
        has(out, "[sound] wrathofpaimon:finish.soul", "[payload] wrathofpaimon:familiar__soul_fx", "[entity] removed netherman:guardian");
        // One guardian kill adds 30 souls and counts as one cult kill.
        assertEquals(30, FamiliarSignetItem.souls(signet()));
        assertEquals(1, FamiliarSignetItem.cultKills(signet()));

        // The bosses do not die: beaten, they play their end and leave; the soul comes as they go.
        LivingEntity chariot = summon("netherman:azazel", "0 64 3");
        // Bosses are beaten, not killed: after 100 ticks the tooltip still shows their souls
        // missing, and only after 100 more are they removed and ticked off.
        kill(chariot, 3);
        has(game.run("tick 100", "tooltip"), "[tooltip] >200 HP soul  —", "[tooltip] Divine Chariot Azazel Soul  —");
        has(game.run("tick 100", "tooltip"), "[entity] removed netherman:azazel", "[tooltip] >200 HP soul  ✓",
            "[tooltip] Divine Chariot Azazel Soul  ✓", "[tooltip] True Azazel Soul  —");
        kill(summon("netherman:azazel_human", "0 64 3"), 3);
        has(game.run("tick 180", "tooltip"), "[tooltip] True Azazel Soul  ✓", "[tooltip] Hollow Signet", "[tooltip] Cult  1/100");
        // With both bosses beaten the total is 630, while the cult counter stays at 1.
        assertEquals(630, FamiliarSignetItem.souls(signet()));

        // Another 99 cult kills bring the counter to 100/100; each adds 30 souls, so 630 + 99 × 30
        // = 3600 matches the status below.
        for (int i = 1; i < 100; i++) {
            kill(summon("netherman:welcomer", "0 64 2"), 1);
        }
        has(game.run("tooltip", "/wopfamiliar status Player"), "[tooltip] Sated Signet", "[tooltip] Cult  100/100",
            "[tooltip] Manipulator Stick required", "signet=sated | souls=3600");
    }

    @Test
    void theGestureSummonsAndMountsTheWheelSetsTheModeAndTheRiderSteersAndShoots() {
        game.run("/wopfamiliar give Player finished", "tick 1");
        // A right click with a finished signet summons the moth and puts the player on it.
        String out = game.run("press right", "release right", "tick 1");
        has(out, "[payload] wrathofpaimon:familiar__mount", "[sound] wrathofpaimon:finish.summon",
            "[entity] added wrathofpaimon:moth_familiar", "[payload] wrathofpaimon:familiar__ride_input");
        // assertInstanceOf also returns the vehicle cast to the moth type, kept for the flight
        // checks.
        MothFamiliarEntity moth = assertInstanceOf(MothFamiliarEntity.class, player().getVehicle());
        // While riding, talking to a wizard still reaches its choice page.
        game.run("/summon wrathofpaimon:castle_wizard 1 64 1", "tick 1");
        has(talk() + game.run("click Next"), "[payload] wrathofpaimon:familiar__wizard_choice");
        game.run("key escape");

        double x = moth.getX();
        double y = moth.getY();
        // Yaw 90 faces negative X and pitch -30 looks up, so after 20 ticks of forward input the
        // moth must be more than 8 blocks lower in X and more than 4 higher in Y.
        game.run("look 90 -30", "move 1", "tick 20", "move 0", "tick 5");
        assertEquals(90, moth.getYRot());
        assertTrue(moth.getX() < x - 8 && moth.getY() > y + 4, "flies where the rider looks: " + moth.position());

        // A left click while riding throws a poison orb.
        out = game.run("press left", "tick 1", "release left", "tick 1");
        has(out, "[payload] wrathofpaimon:familiar__rider_attack", "[sound] minecraft:entity.witch.throw",
            "[entity] added wrathofpaimon:familiar_poison_orb");

        // Holding the button for the beam is polled from GLFW, which the console presses only with --gl (input/HeldButtonsGlTest): here the client's message is sent.
        game.run("look 0 0");
        LivingEntity target = summon("minecraft:skeleton", (int) moth.getX() + " " + (int) moth.getY() + " " + (int) (moth.getZ() + 8));
        target.setNoGravity(true);
        // The beam start message is sent straight over the network channel instead of through held
        // input.
        FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.RiderAttack(FamiliarNetwork.RiderAttackKind.BEAM_START.ordinal()));
        out = game.run("tick 8");
        has(out, "[sound] wrathofpaimon:finish.beam", "[payload] wrathofpaimon:familiar__beam_fx", "[entity] hurt minecraft:skeleton");
        assertTrue(target.hasEffect(MobEffects.POISON));
        FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.RiderAttack(FamiliarNetwork.RiderAttackKind.BEAM_STOP.ordinal()));
        // Checked with no tick in between, so the stop message is handled as soon as it is sent.
        assertFalse(moth.riderBeamActive());

        // Forty ticks after leaving the moth, the player must be on the ground and alive.
        game.run("dismount", "tick 40");
        assertTrue(player().onGround() && player().isAlive(), "off the moth, the rider lands alive: " + player().getHealth());
        // Sneaking with a right click sends the same mount message but dismisses the moth instead.
        out = game.run("sneak on", "press right", "release right", "tick 1", "sneak off");
        has(out, "[payload] wrathofpaimon:familiar__mount", "[entity] removed wrathofpaimon:moth_familiar");
        assertFalse(FamiliarSignetItem.summoned(signet()));

        // Holding the button for seven ticks opens the mode screen instead of mounting; clicking
        // BROOD sets the mode and closes it, and no mount message is sent.
        out = game.run("press right", "tick 7", "screen", "click BROOD", "release right", "tick 1");
        has(out, "[screen] open Familiar Signet", "[screen] text: PASSIVE\n", "[screen] text: RESTORATION\n",
            "[payload] wrathofpaimon:familiar__set_mode\n[sound] wrathofpaimon:finish.mode\n[screen] close");
        assertFalse(out.contains("familiar__mount"), out);
        assertEquals(FamiliarSignetItem.Mode.BROOD, FamiliarSignetItem.mode(signet()));
    }

    @Test
    void theMothFightsAndSpendsSoulsInItsModesAndRecoversAfterItsDeath() {
        game.run("/wopfamiliar give Player finished", "tick 1", "/wopfamiliar summon Player");
        LivingEntity skeleton = summon("minecraft:skeleton", "0 64 8");
        // The player's attack draws the moth in: it fires a poison orb and its hit lands.
        String out = game.run("attack " + skeleton.getId(), "tick 40");
        has(out, "[sound] wrathofpaimon:finish.moth_orb", "[entity] added wrathofpaimon:familiar_poison_orb", "[sound] wrathofpaimon:finish.hit");
        assertTrue(skeleton.hasEffect(MobEffects.POISON));
        out = game.run("tick 200");
        has(out, "[payload] wrathofpaimon:familiar__soul_fx", "[entity] removed minecraft:skeleton");
        // The moth's kill adds 20 souls to its owner's signet.
        assertEquals(20, FamiliarSignetItem.souls(signet()), "the moth's kill fills its owner's signet");

        game.run("/wopfamiliar mode Player restoration", "/wopfamiliar souls Player set 100");
        // At 10 of 20 health, poisoned: 100 − 10 healed − 25 to cleanse leaves 65 souls, within 1.
        player().setHealth(10);
        player().addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.POISON, 200, 0));
        game.run("tick 20");
        assertEquals(20, player().getHealth());
        assertFalse(player().hasEffect(MobEffects.POISON));
        assertEquals(65, FamiliarSignetItem.souls(signet()), 1.0, "heals what is missing, 25 to cleanse");

        game.run("/wopfamiliar mode Player brood", "/wopfamiliar souls Player set 1000");
        LivingEntity guardian = summon("netherman:guardian", "0 64 10");
        game.run("attack " + guardian.getId(), "tick 60");
        // Brood spawns between one and four minis, each costing 100 souls; three minis leave 1000
        // − 300 = 700.
        long minis = moths().stream().filter(MothFamiliarEntity::isMini).count();
        assertTrue(minis > 0 && minis <= 4, "brood: " + minis);
        assertEquals(1000 - 100 * minis, FamiliarSignetItem.souls(signet()), 0.5);
        // After 520 more ticks every mini is gone.
        game.run("tick 520");
        assertEquals(0, moths().stream().filter(MothFamiliarEntity::isMini).count());
        // Ridden, the moth broods only on a mob its rider hit that still lives.
        guardian.discard();
        double souls = FamiliarSignetItem.souls(signet());
        game.run("press right", "release right", "tick 40");
        assertInstanceOf(MothFamiliarEntity.class, player().getVehicle());
        game.run("dismount", "tick 40");
        assertEquals(0, moths().stream().filter(MothFamiliarEntity::isMini).count());
        assertEquals(souls, FamiliarSignetItem.souls(signet()));

        game.run("/wopfamiliar mode Player rebirth", "/wopfamiliar souls Player set 100");
        // Rebirth turns the kill into a revival at 7 health and costs 60 of the 100 souls.
        out = game.run("/kill", "tick 1", "health");
        has(out, "[sound] wrathofpaimon:finish.rebirth", "[payload] wrathofpaimon:familiar__special_fx", "[health] 7.0 / 20.0");
        assertEquals(40, FamiliarSignetItem.souls(signet()), 0.5);

        MothFamiliarEntity moth = moths().get(0);
        // Killing the moth starts its recovery; the "29." prefix accepts any fraction of the
        // remaining seconds.
        out = kill(moth, 2) + game.run("/wopfamiliar status Player", "press right", "release right", "tick 1");
        has(out, "[entity] removed wrathofpaimon:moth_familiar", "summoned=false | deathCd=29.", "[payload] wrathofpaimon:familiar__mount");
        // A summon during recovery still sends the mount message, but no moth appears.
        assertTrue(moths().isEmpty(), "no moth while it recovers");
        // 600 ticks is 30 seconds at 20 ticks a second, enough for the moth to return.
        out = game.run("tick 600", "press right", "release right", "tick 1");
        has(out, "[entity] added wrathofpaimon:moth_familiar");

        // A second copy of the binding: no holder is the one, so every moth of it goes.
        player().getInventory().add(signet().copy());
        out = game.run("tick 1", "dismount", "/wopfamiliar summon Player", "tick 1");
        has(out, "[entity] removed wrathofpaimon:moth_familiar", "[chat] Summoned Player's Moth.");
        assertTrue(moths().isEmpty());
    }

    @Test
    void theClientShowsTheSignetsStagesTheSoulsFlightAndTheBeam() {
        // A hollow signet lists each needed soul unticked and the cult counter at 0/100.
        has(game.run("/wopfamiliar give Player empty", "tick 1", "tooltip"), "[tooltip] Hollow Signet\n[tooltip] Empty soul vessel\n",
            "[tooltip] >200 HP soul  —\n[tooltip] Divine Chariot Azazel Soul  —\n[tooltip] True Azazel Soul  —\n[tooltip] Cult  0/100\n");
        String out = game.run("/wopfamiliar skip Player task1", "tick 1", "tooltip");
        has(out, "[tooltip] Sated Signet", "[tooltip] >200 HP soul  ✓", "[tooltip] Cult  100/100\n[tooltip] Manipulator Stick required");
        out = game.run("/wopfamiliar bind Player", "tick 1", "tooltip");
        has(out, "[tooltip] Soulbound Signet\n[tooltip] a demigod sealed by paimon for manipulating souls\n");
        // Sneaking swaps the lore line for souls, mode and the mode descriptions.
        out = game.run("sneak on", "tooltip", "sneak off");
        has(out, "[tooltip] Soulbound Signet\n[tooltip] Souls: 0\n[tooltip] Current Mode: Passive\n",
            "[tooltip] Rebirth • Revives you when you die");
        assertFalse(out.contains("demigod"), out);

        // The soul leaves the body: a ghost of the mob is drawn on after the mob itself is gone.
        LivingEntity skeleton = summon("minecraft:skeleton", "0 64 3");
        out = kill(skeleton, 1) + game.run("tick 20");
        has(out, "[entity] removed minecraft:skeleton");
        // The ghost is matched by the mob's texture and its old entity id.
        String ghost = "minecraft:skeleton with minecraft:textures/entity/skeleton.png at " + skeleton.getId();
        assertTrue(game.game.client().lastFrame().contains(ghost), game.game.client().lastFrame().toString());
        // Thirty ticks later the ghost is no longer drawn.
        game.run("tick 30");
        assertFalse(game.game.client().lastFrame().contains(ghost));

        // The rider's beam: violet meshes along its line until it stops.
        game.run("press right", "release right", "tick 1", "look 0 0");
        MothFamiliarEntity moth = (MothFamiliarEntity) player().getVehicle();
        FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.RiderAttack(FamiliarNetwork.RiderAttackKind.BEAM_START.ordinal()));
        has(game.run("tick 2"), "[payload] wrathofpaimon:familiar__beam_fx");
        // Takes the first coloured triangle mesh of the last frame and reads the block position
        // after " at ".
        String mesh = game.game.client().lastFrame().stream().filter(d -> d.startsWith("mesh position_color triangles")).findFirst().orElseThrow();
        String[] at = mesh.substring(mesh.indexOf(" at ") + 4).split(", ");
        // The mesh starts in the moth's block column, 0.84 above its feet, and lies more than 8
        // and less than 46 blocks ahead in Z.
        assertEquals((int) Math.floor(moth.getX()), Integer.parseInt(at[0]));
        assertEquals((int) Math.floor(moth.getY() + 0.84), Integer.parseInt(at[1]));
        assertTrue(Integer.parseInt(at[2]) > moth.getZ() + 8 && Integer.parseInt(at[2]) < moth.getZ() + 46, mesh);
        // Querying that block lists the mesh as drawn there.
        has(game.run("block " + String.join(" ", at)), ", drawn mesh position_color triangles");
        FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.RiderAttack(FamiliarNetwork.RiderAttackKind.BEAM_STOP.ordinal()));
        game.run("tick 1");
        // One tick after the stop message, no beam mesh is drawn.
        assertTrue(game.game.client().lastFrame().stream().noneMatch(d -> d.startsWith("mesh position_color triangles")));
    }

    @Test
    void progressAndTheSignetsDataAreKeptInTheWorld() {
        // Quitting after the changes saves them; the expected status lists every field, including
        // the 123.50 souls and 100.0s cooldown.
        String before = game.run("/wopfamiliar give Player finished", "/wopfamiliar skip Player spy", "/wopfamiliar mode Player brood",
            "/wopfamiliar souls Player set 123.5", "/wopfamiliar cooldown Player set 100", "tick 1", "/wopfamiliar status Player", "quit");
        String status = "[chat] Familiar Player | spy=true | blacksmith=false | mythic=false | signet=bound | souls=123.50 | mode=Brood | summoned=false | deathCd=100.0s\n";
        has(before, status);
        // The binding id is read before reopening, and the same id must come back from the
        // reloaded signet.
        java.util.UUID binding = FamiliarSignetItem.binding(signet());
        game = new Session(world);
        has(game.run("/wopfamiliar status Player"), status);
        assertEquals(binding, FamiliarSignetItem.binding(signet()));
    }
}
