/*
 * Plays the smith's job board through Session. Each test summons a smith, walks the dialogue with
 * talk and say, does the work by kills or by items given from the console, and then reads the
 * per-player job ledger through ledger. The tests cover the order in which jobs unlock, the choice
 * between materials and a rare roll as pay, refusals when the pack is full, the daily jobs with
 * their cancel and their one-day wait, and the hunts against mobs from the netherman mod. One test
 * starts a separate game process with that mod disabled.
 */
package com.github.prinevo.wrathofpaimon.smith;

import static com.github.prinevo.wrathofpaimon.smith.Smith.gear;
import static com.github.prinevo.wrathofpaimon.smith.Smith.kill;
import static com.github.prinevo.wrathofpaimon.smith.Smith.ledger;
import static com.github.prinevo.wrathofpaimon.smith.Smith.near;
import static com.github.prinevo.wrathofpaimon.smith.Smith.player;
import static com.github.prinevo.wrathofpaimon.smith.Smith.say;
import static com.github.prinevo.wrathofpaimon.smith.Smith.talk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;

import com.benji.netherman.common.entity.AzazelEntity;
import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs.Job;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.SmithJobs.Step;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The smith's jobs from the launcher: taken, worked, handed over and paid, with the dailies and their wait. */
class SmithJobsTest {
    @TempDir
    Path world;

    /**
     * The two ticks run before any dialogue, and every test's talk needs a smith present.
     */
    static Session smithy(Path world) {
        Session s = new Session(world);
        s.run("/summon wrathofpaimon:castle_blacksmith 2 64 2", "tick 2");
        return s;
    }

    /** Summons the mob a few blocks off and kills it with the held item. */
    static <T extends LivingEntity> void slay(Session s, String id, Class<T> type) {
        // Each mob is summoned six blocks from the player, well inside the 40-block box that near
        // searches.
        s.run("/summon " + id + " 0 64 6", "tick 1");
        // Entity ids grow with each spawn, so the largest id picks the mob just summoned, not an
        // older one of the same class.
        kill(s, near(s, type).stream().max(Comparator.comparingInt(LivingEntity::getId)).orElseThrow());
    }

    /**
     * Reads the job's progress step from the player's ledger entry.
     */
    static Step step(Session s, Job job) {
        return ledger(s).jobs.get(player(s).getUUID(), job).step();
    }

    @Test
    void booksThenTheFieldTestAreWorkedByKillsAndPaidInMaterialsOrARareRoll() {
        Session s = smithy(world);
        // The affixed sword lands in hotbar slot 0 and the plain one in slot 1, which the hold
        // commands below switch between.
        gear(s, "minecraft:iron_sword", "cadence", 0.2);
        s.run("give minecraft:iron_sword");
        talk(s);
        // The field test stays locked until the book job is done.
        assertTrue(say(s, "Jobs", "Hunt jobs", "Field test").contains("text: Finish the book job first.\n"));
        String out = say(s, "Jobs", "Hunt jobs", "Cursed books");
        assertTrue(out.contains("text: Burn 8 cursed books. Reward: One Rare-or-better roll.\n[screen] text: Take the job\n"), out);
        assertTrue(say(s, "Take the job").contains("text: Books burned: 0 of 8.\n"));
        s.run("key escape");
        for (int i = 0; i < 8; i++) {
            slay(s, "wrathofpaimon:cursed_book", CursedBookEntity.class);
        }
        // Eight kills move the book job to READY, and the pay is chosen in the dialogue.
        assertEquals(Step.READY, step(s, Job.BOOKS));
        talk(s);
        out = say(s, "Jobs", "Hunt jobs", "Cursed books");
        assertTrue(out.contains("text: The books are gone. Pick your pay.\n[screen] text: Take materials\n[screen] text: Take One Rare-or-better roll\n"), out);
        out = say(s, "Take materials") + s.run("inv");
        // Taking materials for the books gives 8 raw iron and 4 raw gold.
        assertTrue(out.contains("text: Here is your ore.\n") && out.contains("8 minecraft:raw_iron\n") && out.contains("4 minecraft:raw_gold\n"), out);

        say(s, "Jobs", "Hunt jobs", "Field test", "Take the job");
        s.run("key escape", "hold 1");
        slay(s, "minecraft:skeleton", Monster.class);
        // A kill with the plain sword leaves the field-test count at 0.
        assertEquals(0, ledger(s).jobs.get(player(s).getUUID(), Job.FIELD_TEST).count(), "a blade without an affix does not count");
        s.run("hold 0");
        // Six kills with the Cadence sword are enough for the dialogue to report the test done.
        for (int i = 0; i < 6; i++) {
            slay(s, "minecraft:skeleton", Monster.class);
        }
        talk(s);
        assertTrue(say(s, "Jobs", "Hunt jobs", "Field test").contains("text: The test is done. Pick your pay."));
        assertTrue(say(s, "Take One Rare-or-better roll").contains("text: You earned a rare roll at the forge.\n"));
        // Choosing the roll as pay adds one rare credit to the ledger.
        assertEquals(1, ledger(s).jobs.rolls(player(s).getUUID()));
        // Once paid, the job answers with its closing line instead of offering work.
        assertTrue(say(s, "Jobs", "Hunt jobs", "Field test").contains("text: The blade held. Good.\n"));
    }

    @Test
    void deliveriesAreHandedOverAndPaidWhenThePackHasRoomThenTheDailiesOpenAndWaitADay() {
        Session s = smithy(world);
        talk(s);
        // Dailies stay closed until another job is finished, and the gold delivery is not yet
        // offered.
        assertTrue(say(s, "Jobs", "Daily jobs").contains("text: Finish one of my other jobs first, then come for daily work.\n"));
        assertTrue(say(s, "Jobs", "Supply jobs", "Gold delivery").contains("text: Not yet.\n"));
        say(s, "Jobs", "Supply jobs", "Iron delivery");
        String out = say(s, "Take the job");
        assertTrue(out.contains("text: Hand over the iron and coal when you have them.\n[screen] text: Hand over\n"), out);
        s.run("give minecraft:raw_iron 20", "give minecraft:coal 16");
        // Twenty iron and sixteen coal fall short; with four more iron the hand-over takes every
        // iron and coal item from the pack.
        assertTrue(say(s, "Hand over").contains("text: You do not have all of it yet.\n[screen] text: Back\n"));
        s.run("give minecraft:raw_iron 4");
        out = say(s, "Back", "Hand over") + s.run("inv");
        assertTrue(out.contains("text: Good iron. Pick your pay.\n") && !out.contains("raw_iron") && !out.contains("coal"), out);
        // Thirty-six stacks of 64 stone fill every main inventory slot.
        for (int slot = 0; slot < 36; slot++) {
            s.run("give minecraft:stone 64");
        }
        assertTrue(say(s, "Take materials").contains("text: Your pack is full. Make room first.\n"));
        player(s).getInventory().setItem(0, ItemStack.EMPTY);
        // One free slot is still refused, since the pay needs a slot each for the diamonds and the
        // lapis.
        assertTrue(say(s, "Back", "Take materials").contains("text: Your pack is full."), "2 diamonds and 16 lapis need two slots");
        player(s).getInventory().setItem(1, ItemStack.EMPTY);
        out = say(s, "Back", "Take materials") + s.run("inv");
        // With two slots free the diamonds go to slot 0, the first empty one.
        assertTrue(out.contains("text: Here is your ore.\n") && out.contains("[inv] 0*: 2 minecraft:diamond\n"), out);
        // Finishing the iron delivery opens the gold delivery.
        assertTrue(say(s, "Jobs", "Supply jobs", "Gold delivery").contains("text: Bring 16 raw gold and 32 raw copper."));

        // Dailies: one at a time, cancelled while open, and a day's wait after one is paid.
        out = say(s, "Jobs", "Daily jobs");
        assertTrue(out.contains("text: Pick today's job.\n[screen] text: Daily supplies\n[screen] text: Daily books\n[screen] text: Daily hunt\n"), out);
        out = say(s, "Daily books", "Take the job");
        // An open daily offers a cancel, and cancelling goes back to the daily list.
        assertTrue(out.contains("text: Books today: 0 of 6.\n[screen] text: Cancel the daily\n"), out);
        assertTrue(say(s, "Cancel the daily").contains("text: Pick today's job."));
        // Slots 0 and 1 hold the earlier pay, so two more are freed for the iron and coal that the
        // daily supplies job needs.
        player(s).getInventory().setItem(2, ItemStack.EMPTY);
        player(s).getInventory().setItem(3, ItemStack.EMPTY);
        s.run("give minecraft:raw_iron 12", "give minecraft:coal 8");
        out = say(s, "Daily supplies", "Take the job", "Hand over", "Take One Rare-or-better roll");
        assertTrue(out.contains("text: You earned a rare roll at the forge."), out);
        out = say(s, "Jobs", "Daily jobs");
        // Either wording is accepted, because the minutes remaining depend on the ticks already
        // spent.
        assertTrue(out.contains("text: No more work today. Come back in 24h 0m.") || out.contains("in 23h 59m."), out);
        // The paid daily stays in the ledger as REWARDED, and that is what starts the wait.
        assertEquals(Step.REWARDED, step(s, Job.DAILY_SUPPLIES));
    }

    @Test
    void cultHuntAndAzazelAreWorkedAgainstTheOptionalModsMonsters() {
        Session s = smithy(world);
        s.run("give minecraft:iron_sword");
        talk(s);
        // Azazel stays locked until the Cult hunt is done.
        assertTrue(say(s, "Jobs", "Hunt jobs", "Azazel").contains("text: Finish the Cult hunt first.\n"));
        assertTrue(say(s, "Jobs", "Hunt jobs", "Cult hunt", "Take the job").contains("text: Cult fighters: 0 of 12.\n"));
        s.run("key escape");
        for (int i = 0; i < 12; i++) {
            // Taking i modulo 4 cycles through the four cult mobs, three kills each, twelve in
            // all.
            slay(s, "netherman:" + List.of("guardian", "bell_guardian", "manipulator", "welcomer").get(i % 4), Monster.class);
        }
        talk(s);
        String out = say(s, "Jobs", "Hunt jobs", "Cult hunt", "Take materials") + s.run("inv");
        // The Cult hunt pays 4 diamonds as materials.
        assertTrue(out.contains("text: Here is your ore.\n") && out.contains("4 minecraft:diamond\n"), out);

        assertTrue(say(s, "Jobs", "Hunt jobs", "Azazel").contains("text: Beat Azazel. Reward: Three Rare-or-better rolls.\n"));
        assertTrue(say(s, "Take the job").contains("text: Azazel still stands: 0 of 1.\n"));
        s.run("key escape", "/summon netherman:azazel 0 64 6", "tick 1");
        AzazelEntity azazel = near(s, AzazelEntity.class).get(0);
        // The loop stops once Azazel reports finished, with at most 100 hits.
        for (int i = 0; i < 100 && !azazel.finished(); i++) {
            s.run("attack " + azazel.getId(), "tick 11");
        }
        // The 200 ticks leave time for Azazel to be removed before the job is checked.
        assertTrue(s.run("tick 200").contains("[entity] removed netherman:azazel #"));
        talk(s);
        assertTrue(say(s, "Jobs", "Hunt jobs", "Azazel", "Take Three Rare-or-better rolls").contains("text: You earned a rare roll at the forge."));
        // The Azazel pay adds three credits in one choice.
        assertEquals(3, ledger(s).jobs.rolls(player(s).getUUID()));
    }

    @Test
    void withoutTheOptionalModNoCultJobIsOffered() throws Exception {
        // The first session builds the world with a smith and quits, so the separate process below
        // loads that saved world.
        smithy(world).run("quit");
        // The child JVM uses this test's Java and class path and sets the disabledMods property to
        // netherman; its error stream is merged into its output so that one read captures
        // everything.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-DdisabledMods=netherman",
            "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--world", world.toString()).redirectErrorStream(true).start();
        try (var in = game.outputWriter()) {
            // The dialogue steps are written out by hand, the same lines that talk and say send,
            // because those helpers need a Session in this JVM.
            in.write(String.join("\n", "tick 2", "interact 1", "key space", "tick 10", "click Jobs", "tick 2", "key space", "tick 10", "click Hunt jobs",
                "tick 2", "key space", "tick 10", "click Cult hunt", "tick 2", "key space", "tick 10", "screen", "quit", ""));
        }
        // Reading all bytes blocks until the process closes its output after quit.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.contains("[screen] text: No one to hunt for that job here.\n"), out);
        // An exit code of 0 shows the game shut down normally.
        assertEquals(0, game.waitFor());
    }
}
