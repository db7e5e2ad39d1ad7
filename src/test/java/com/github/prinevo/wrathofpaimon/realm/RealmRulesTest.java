/*
 * Checks the rules the Fallen Realm keeps: when it opens, which players become members and where
 * they land, which ready report counts, and how the return waits for anchors. Each case builds a
 * Session in its own subfolder of the temporary world. entry() reads the first RealmLedger entry,
 * and several checks use its null result to show that no realm opened. Some cases call
 * RealmNetwork.ready and RealmController.fail directly instead of going through the console.
 */
package com.github.prinevo.wrathofpaimon.realm;

import static com.github.prinevo.wrathofpaimon.realm.FallenRealmTest.DAMAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;
import com.github.prinevo.wrathofpaimon.paimon.realm.RealmController;
import com.github.prinevo.wrathofpaimon.paimon.realm.RealmLedger;
import com.github.prinevo.wrathofpaimon.paimon.realm.RealmNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the realm rests on, played through the launcher. */
class RealmRulesTest {
    @TempDir
    Path world;
    Session game;

    ServerPlayer player() {
        return game.game.server().getPlayers().getFirst();
    }

    /**
     * The overworld boss, found through FallenRealmTest's finder; null once the boss has left for
     * the realm.
     */
    PaimonEntity boss() {
        return FallenRealmTest.boss(game, game.game.server().overworld());
    }

    RealmLedger.Entry entry() {
        // Null means no encounter is open.
        return RealmLedger.get(game.game.server()).entries.values().stream().findFirst().orElse(null);
    }

    /** A fresh world with Paimon in phase two, 5 blocks from the player. */
    void phaseTwo(String name) {
        // Each name gets its own world folder, so one test can play several independent cases.
        game = new Session(world.resolve(name));
        game.run("/summon wrathofpaimon:paimon 0 64 5", "/paimon_debug phase 2", "tick 5");
    }

    @Test
    void theRealmOpensOnceAtHalfHealthOrOnALethalBlowInPhaseTwoButNotForAKillCommand() {
        phaseTwo("lethal");
        // At 1 health a 50-point hit would kill, but the lethal blow in phase two instead holds
        // the boss at 250, half health, and opens the realm.
        boss().setHealth(1);
        game.run(DAMAGE + 50);
        assertEquals(250.0F, boss().getHealth(), "held at half health");
        assertTrue(entry() != null && boss().isAlive() && !boss().deathCutscene());

        phaseTwo("used");
        // With the snap already marked as used, crossing half health opens nothing.
        boss().getPersistentData().putBoolean("WopFallenSnapUsed", true);
        game.run(DAMAGE + 320, "tick 2");
        assertEquals(null, entry());

        phaseTwo("kill");
        // A generic-kill source kills outright and opens no realm.
        boss().hurt(boss().damageSources().genericKill(), 10_000);
        assertTrue(boss().isDeadOrDying());
        assertEquals(null, entry());

        game = new Session(world.resolve("phase one"));
        // In phase one a 250 hit drops the boss below 200 with no realm.
        game.run("/summon wrathofpaimon:paimon 0 64 5", "/paimon_debug phase 1", DAMAGE + 250, "tick 2");
        assertTrue(boss().getHealth() < 200);
        assertEquals(null, entry());
    }

    @Test
    void membersAreEnemiesInTheFightOrNearWithoutAnAnchorAndLandRoundTheCentre() {
        game = new Session(world);
        game.run("/summon wrathofpaimon:paimon 0 64 5");
        // Far is 40 blocks from the boss at 0.5, 64, 5.5, Watcher 180 blocks, and Anchored 10
        // blocks but already holding an anchor.
        ServerPlayer far = game.game.server().addPlayer("Far");
        ServerPlayer watcher = game.game.server().addPlayer("Watcher");
        ServerPlayer anchored = game.game.server().addPlayer("Anchored");
        far.setPos(40.5, 64, 5.5);
        watcher.setPos(180.5, 64, 5.5);
        anchored.setPos(0.5, 64, 15.5);
        // One hit from Far makes it a participant in the fight.
        boss().hurt(far.damageSources().playerAttack(far), 1);
        game.run("/paimon_debug phase 2", "tick 5");
        // A leftover anchor pointing at 50.5, 64, 50.5, whose random Boss and Session UUIDs match
        // no encounter.
        CompoundTag old = new CompoundTag();
        old.putString("Dimension", "minecraft:overworld");
        old.putDouble("X", 50.5);
        old.putDouble("Y", 64);
        old.putDouble("Z", 50.5);
        old.putUUID("Boss", UUID.randomUUID());
        old.putUUID("Session", UUID.randomUUID());
        anchored.getPersistentData().put("WopFallenReturn", old);
        // Three in the fight: 850 health in phase two.
        game.run("/gamemode creative", DAMAGE + 500, "tick 1");
        assertEquals(Set.of(far.getUUID()), entry().members, "a participant 40 blocks off; not the creative one, the anchored one nor one 180 blocks off");
        // Opening the realm leaves the anchored player's old tag as it was.
        assertEquals(old, anchored.getPersistentData().getCompound("WopFallenReturn"));

        game.run("tick 19");
        assertEquals(new Vec3(50.5, 64, 50.5), anchored.position(), "an anchor whose encounter is gone returns its holder");
        game.run("tick 22");
        Vec3 centre = new Vec3(4096, 64, 0);
        assertEquals(FallenRealm.KEY, far.level().dimension());
        // Far lands 15 blocks from the centre, the same ring distance as FallenRealmTest's RING.
        assertEquals(15.0, far.position().distanceTo(centre), 1.0E-6);
        assertEquals(Level.OVERWORLD, player().level().dimension());
        assertEquals(Level.OVERWORLD, watcher.level().dimension());
    }

    @Test
    void readyCountsOnlyForTheSessionNearTheCentreAndOpensTheArrival() {
        phaseTwo("ready");
        // 42 ticks after the hit the snap has already happened, since it comes on the 41st.
        game.run(DAMAGE + 320, "tick 42");
        RealmLedger.Entry e = entry();
        // A random session UUID does not match e.session, so this report is ignored.
        RealmNetwork.ready(e.boss, UUID.randomUUID());
        // At 4400.5 the player is about 304 blocks from the centre, too far for its report to
        // count.
        game.run("/tp 4400 64 0");
        RealmNetwork.ready(e.boss, e.session);
        assertTrue(e.ready.isEmpty(), "another session, or 300 blocks from the centre");
        game.run("tick 30");
        // While no one is ready, age stops at 63.
        assertEquals(63, e.age, "held until ready");
        String out = game.run("tick 20");
        // Twenty ticks of waiting give two realm__state payloads, one on each tenth tick.
        assertEquals(2, out.split("\\[payload\\] wrathofpaimon:realm__state", -1).length - 1, "mode 1 again each tenth tick of the wait");

        game.run("/tp 4111 64 0");
        // At 4111, 15 blocks from the centre, the same session's report is accepted and records
        // the player's UUID.
        RealmNetwork.ready(e.boss, e.session);
        assertEquals(Set.of(player().getUUID()), e.ready);
        assertTrue(game.run("tick 2").contains("[sound] minecraft:entity.lightning_bolt.thunder"));
        // Two ticks after the accepted report, age goes from 63 to 65 and the arrival thunder
        // plays.
        assertEquals(65, e.age);
    }

    @Test
    void theReturnWaitsForEveryLivingMemberToReachItsAnchorBeforeTheBossLeaves() {
        phaseTwo("retry");
        game.run(DAMAGE + 320, "tick 42");
        // An anchor naming an unknown dimension leaves the member no place to go.
        player().getPersistentData().getCompound("WopFallenReturn").putString("Dimension", "wrathofpaimon:nowhere");
        // Fails the encounter directly, with no death or dimension change.
        RealmController.fail(game.game.server(), entry().boss);
        game.run("tick 40");
        assertEquals(FallenRealm.KEY, player().level().dimension(), "an anchor in an unknown dimension is kept");
        assertTrue(entry().returning && entry().failed);
        assertTrue(FallenRealmTest.boss(game, game.game.server().getLevel(FallenRealm.KEY)).isAlive(), "the boss waits in the realm");

        // Once the dimension is valid again the return finishes within a tick: the player is home,
        // the entry is gone and the boss stands at 400 in the overworld.
        player().getPersistentData().getCompound("WopFallenReturn").putString("Dimension", "minecraft:overworld");
        game.run("tick 1");
        assertEquals(Level.OVERWORLD, player().level().dimension());
        assertEquals(null, entry());
        assertEquals(400.0F, boss().getHealth());
    }
}
