/*
 * Plays the Fallen Realm encounter end to end through Session console lines and checks the printed
 * lines, positions, the player's persistent data and the RealmLedger. start() gives the player
 * 1000 health and drives Paimon in phase two below half health. enter() builds the Session, calls
 * start() and ticks until the player stands in the realm's level. Every helper reads the shared
 * game field, which enter() or a test replaces with a new Session. returned() is the common
 * closing check. Tests pass true to the Session when the client's ready report is needed and false
 * to see the encounter without it.
 */
package com.github.prinevo.wrathofpaimon.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;
import com.github.prinevo.wrathofpaimon.paimon.realm.RealmLedger;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpySavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Fallen Realm from the launcher's console, job by job (the ready report needs a drawn frame: --gl). */
class FallenRealmTest {
    /**
     * Callers append the amount, as DAMAGE + 320, to hit the nearest paimon entity.
     */
    static final String DAMAGE = "/damage @n[type=wrathofpaimon:paimon] ";
    /** Where the player stands (its return anchor), where the boss is summoned, and the snap's ring spot for one member. */
    static final Vec3 ANCHOR = new Vec3(2.5, 64, -2.5);
    /**
     * Fifteen blocks along x from 4096, 64, 0, where the boss lands after the snap.
     */
    static final Vec3 RING = new Vec3(4111, 64, 0);

    @TempDir
    Path world;
    /**
     * Must be set, by enter() or by the test, before any helper below is called.
     */
    Session game;

    String run(String... lines) {
        return game.run(lines);
    }

    ServerPlayer player() {
        // The tests act on one player, the first the server lists.
        return game.game.server().getPlayers().getFirst();
    }

    static PaimonEntity boss(Session game, Level level) {
        // The first PaimonEntity in the level's entity list, or null when that level holds none.
        return level.entityList().stream().filter(PaimonEntity.class::isInstance).map(PaimonEntity.class::cast).findFirst().orElse(null);
    }

    PaimonEntity boss(Level level) {
        return boss(game, level);
    }

    ServerLevel realm() {
        return game.game.server().getLevel(FallenRealm.KEY);
    }

    RealmLedger ledger() {
        return RealmLedger.get(game.game.server());
    }

    /** Phase two at full health, with a player who can take a long fight; /damage takes it below half. */
    static String start(Session game) {
        ServerPlayer player = game.game.server().getPlayers().getFirst();
        // Health is set after the maximum because raising the maximum alone does not refill it.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        // /tp 2 64 -3 centres the player on the block at 2.5, 64, -2.5, which is ANCHOR. The boss
        // gets five ticks in phase two before the 320 hit takes it below half.
        return game.run("/tp 2 64 -3", "/summon wrathofpaimon:paimon 0 64 5", "/paimon_debug phase 2", "tick 5", DAMAGE + 320, "tick 1");
    }

    /** Started, then ticked until the snap has put the player in the realm; returns what the ticks printed. */
    String enter(boolean gl) {
        game = new Session(world, gl);
        String out = start(game);
        // The snap must move the player within 45 ticks, or tickUntil fails the test.
        return out + tickUntil(() -> player().level() == realm(), 45);
    }

    String tickUntil(BooleanSupplier condition, int max) {
        StringBuilder out = new StringBuilder();
        // The condition is checked before each tick, so no tick runs when it already holds, and at
        // most max ticks run.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            out.append(run("tick 1"));
        }
        // Checked again after the loop, so a condition still false after max ticks fails with
        // everything those ticks printed.
        assertTrue(condition.getAsBoolean(), "within " + max + " ticks: " + out);
        return out.toString();
    }

    /** The player is back at its anchor in the overworld, holding none; the boss stands home and the ledger is empty. */
    void returned() {
        assertEquals(Level.OVERWORLD, player().level().dimension());
        // Exact equality: the return puts the player back at exactly ANCHOR.
        assertEquals(ANCHOR, player().position());
        assertFalse(player().getPersistentData().contains("WopFallenReturn"));
        assertTrue(ledger().entries.isEmpty());
    }

    @Test
    void atHalfHealthTheRitualAnchorsTheMemberAndTheSnapTakesBothToTheRealm() {
        game = new Session(world);
        String out = start(game);
        // The full 320 is applied and is followed at once by the veil sound, one realm__state
        // payload and the beacon sound, in that order.
        assertTrue(out.contains("[chat] Applied 320.0 damage to Paimon\n"), out);
        assertTrue(out.contains("[sound] wrathofpaimon:fallen_veil\n[payload] wrathofpaimon:realm__state\n[sound] minecraft:block.beacon.deactivate"), out);
        // The anchor tag stores the overworld and the player's position, and its Boss UUID names
        // the boss left at home.
        CompoundTag anchor = player().getPersistentData().getCompound("WopFallenReturn");
        assertEquals("minecraft:overworld", anchor.getString("Dimension"));
        assertEquals(ANCHOR, new Vec3(anchor.getDouble("X"), anchor.getDouble("Y"), anchor.getDouble("Z")));
        PaimonEntity home = boss(game.game.server().overworld());
        assertEquals(home.getUUID(), anchor.getUUID("Boss"));

        out = run("tick 40");
        // Forty ticks give four realm__state payloads, one every ten ticks; the split yields one
        // piece more than the matches, hence the minus one.
        assertEquals(4, out.split("\\[payload\\] wrathofpaimon:realm__state", -1).length - 1, "mode 0 every ten ticks: " + out);
        assertEquals(new Vec3(0.5, 64, 5.5), home.position(), "held through the ritual");
        // The next tick, the 41st after the hit, is the snap: the boss moves to 4096, 64, 0 and
        // the player to RING at yaw 90.
        out = run("tick 1");
        assertTrue(out.contains("[payload] wrathofpaimon:realm__state\n[sound] wrathofpaimon:fallen_snap\n") && out.contains("[level] wrathofpaimon:fallen_caldera\n"), out);
        assertEquals(new Vec3(4096, 64, 0), boss(realm()).position());
        assertEquals(RING, player().position());
        assertEquals(90.0F, player().getYRot(), "facing the centre");
        // The barrier sits one block below RING.
        assertTrue(run("block 4111 63 0").contains("[block] 4111, 63, 0 minecraft:barrier"), "the realm's floor");
    }

    @Test
    void theDrawnRealmIsReportedReadyThenItsLimitsAndLineStrikesRunWithTheFight() {
        // Ticks until the realm boss no longer has no-gravity set, the point from which these
        // checks count the fight.
        String out = enter(true) + tickUntil(() -> !boss(realm()).isNoGravity(), 30);
        assertTrue(out.contains("[payload] wrathofpaimon:realm__ready\n"), out);
        assertTrue(out.contains("[sound] minecraft:entity.lightning_bolt.thunder"), out);
        assertTrue(run("/paimonvfx status").contains("realm=true, error=none"));

        // The lines show 80 ticks into the fight and strike 26 later: stand on the first (the x axis) away from the boss.
        run("tick 80", "/tp 4056 64 0");
        // After those 80 ticks the client VFX snapshot holds a cue-0 packet for
        // PHANTOM_PROCESSION.
        assertTrue(PaimonVfxClient.snapshot().stream().anyMatch(c -> c.packet().move() == MoveId.PHANTOM_PROCESSION.ordinal() && c.packet().cue() == 0));
        run("tick 25");
        // Health is read 25 ticks after the lines showed; the strike lands on the 26th, so the
        // 9-point drop comes from the strike alone.
        float before = player().getHealth();
        run("tick 1");
        assertEquals(9.0F, before - player().getHealth(), "a line strike");

        // 4166 is 70 blocks from the centre at 4096, past 64, so the player is pushed back and
        // gains negative x velocity.
        run("/tp 4166 64 0", "tick 1");
        assertTrue(player().getX() < 4166.5 && player().getDeltaMovement().x < 0, "pulled in past 64 blocks: " + player().position());
        // 4200 is 104 blocks out, past 96, so the player is set back at 4114, 18 blocks from the
        // centre.
        run("/tp 4200 64 0", "tick 1");
        assertEquals(new Vec3(4114, 64, 0), player().position(), "put back past 96 blocks");
    }

    @Test
    void aClientThatNeverReportsReadyFailsTheEncounterAfterItsWait() {
        // Without a drawn frame the client never sends the ready report.
        enter(false);
        run("tick 260");
        // After 260 ticks without a ready report the entry's age is still under 64.
        assertTrue(ledger().entries.values().iterator().next().age < 64, "held before the arrival");
        String out = tickUntil(() -> player().level() != realm(), 30);
        assertTrue(out.contains("[level] minecraft:overworld"), out);
        run("tick 25");
        returned();
        PaimonEntity boss = boss(game.game.server().overworld());
        // The boss returns at 400 health with WopFallenSnapUsed removed; RealmRulesTest shows that
        // this flag keeps the realm from opening.
        assertEquals(400.0F, boss.getHealth(), "reset");
        assertFalse(boss.getPersistentData().contains("WopFallenSnapUsed"));
    }

    @Test
    void defeatInTheRealmRecordsTheVictorReturnsTheMemberAndTheBossDiesAtHome() {
        enter(true);
        tickUntil(() -> !boss(realm()).isNoGravity(), 30);
        // At 0.5 health one attack is lethal and starts the death cutscene.
        boss(realm()).setHealth(0.5F);
        run("attack " + boss(realm()).getId(), "tick 1");
        assertTrue(boss(realm()).deathCutscene());
        // After the 290 ticks the cutscene runs, the realm boss carries a WopFallenVictor UUID.
        run("tick 290");
        assertTrue(boss(realm()).getPersistentData().hasUUID("WopFallenVictor"));
        String out = tickUntil(() -> player().level() != realm(), 40);
        out += run("tick 25");
        returned();
        // The return prints 70 experience, and the boss is removed, which leaves the realm with no
        // entities.
        assertTrue(out.contains("[xp] +70, total 70"), out);
        assertTrue(out.contains("[entity] removed wrathofpaimon:paimon #"), out);
        assertEquals(SpySavedData.EncounterResult.DEFEATED, SpySavedData.forEntity(player()).encounterResult());
        assertTrue(realm().entityList().isEmpty());
    }

    @Test
    void dyingOrChangingDimensionInsideFailsTheEncounterAndTheBossReturnsReset() {
        enter(false);
        // Dying inside marks the ledger entry failed on the next tick. The apples are given first
        // so that their survival through death can be checked.
        run("give minecraft:golden_apple 3", "/kill", "tick 1");
        assertTrue(ledger().entries.values().iterator().next().failed);
        String out = run("respawn", "inv");
        // The respawn uses the anchor block 2, 64, -3, not the world spawn.
        assertTrue(out.contains("[respawn] Player at 2, 64, -3\n"), "at the anchor: " + out);
        assertTrue(out.contains("[inv] 0*: 3 minecraft:golden_apple"), "kept through the clone event: " + out);
        assertTrue(out.contains("[payload] wrathofpaimon:realm__state\n[payload] wrathofpaimon:realm__state\n"), "the client hears the return: " + out);
        run("tick 25");
        returned();
        assertEquals(EncounterState.WAITING, boss(game.game.server().overworld()).state());

        // A fresh subfolder, so the second round starts without the first round's saved data.
        world = world.resolve("again");
        enter(false);
        // A teleport made in code rather than by command also fails the entry, at once and without
        // a tick.
        player().teleportTo(game.game.server().overworld(), 20.5, 64, 20.5, 0, 0);
        assertTrue(ledger().entries.values().iterator().next().failed);
        run("tick 25");
        returned();
    }

    @Test
    void blockPlacingIsRefusedInTheRealmAndALoginThereWithoutAnAnchorGoesToTheSpawn() {
        enter(false);
        String out = run("give minecraft:stone", "useon 4111 63 2", "block 4111 64 2", "inv");
        // Stone placed on the barrier floor fails, the block above stays air and the stack keeps
        // its single item.
        assertTrue(out.contains("[use] minecraft:stone on 4111, 63, 2 up: FAIL\n[block] 4111, 64, 2 minecraft:air\n[inv] 0*: 1 minecraft:stone"), out);

        // With no ready report, 300 ticks are enough for the encounter to fail and return the
        // player, so after the restart returned() holds.
        run("tick 300", "quit");
        game = new Session(world);
        returned();
        // Now the player is in the realm with no WopFallenReturn tag, and the next login sends it
        // to 0.5, 65, 0.5 in the overworld.
        player().teleportTo(realm(), 4100, 64, 0, 0, 0);
        run("quit");
        game = new Session(world);
        assertEquals(new Vec3(0.5, 65, 0.5), player().position());
        assertEquals(Level.OVERWORLD, player().level().dimension());
    }

    @Test
    void theLedgerIsSavedWithTheWorldAndTheEncounterGoesOnAtTheNextStart() throws IOException {
        enter(false);
        run("tick 10", "quit");
        // Reads the saved ledger straight from disk as compressed NBT, with no size limit.
        CompoundTag saved = NbtIo.readCompressed(Files.newInputStream(world.resolve("data/wrathofpaimon_fallen_realms.dat")), NbtAccounter.unlimitedHeap());
        // List tag type 10 means compound entries, and index 0 is the single encounter.
        CompoundTag entry = saved.getCompound("data").getList("Entries", 10).getCompound(0);
        // Cell and Age are compared as a pair, so a mismatch prints the whole entry.
        assertEquals(List.of(1, 52), List.of(entry.getInt("Cell"), entry.getInt("Age")), entry.toString());
        assertTrue(Files.exists(world.resolve("dimensions/wrathofpaimon/fallen_caldera/level.dat")));

        game = new Session(world);
        assertEquals(Level.OVERWORLD, player().level().dimension(), "the member's login fails the encounter and returns it");
        RealmLedger.Entry read = ledger().entries.values().iterator().next();
        // The entry read back is marked returning and failed by that login, and it keeps cell 1.
        assertTrue(read.returning && read.failed && read.cell == 1);
        // The boss saved in the realm level is loaded back with it.
        assertTrue(boss(realm()).isAlive(), "the boss was read back in the realm");
        run("tick 25");
        returned();
        assertEquals(400.0F, boss(game.game.server().overworld()).getHealth());
    }
}
