/*
 * Checks the Paimon fight's rules by driving a Session world with console lines such as "tick N",
 * "/paimon_debug ..." and "click ...", then reading the boss's state, move id, health and target
 * from the overworld. Each world test calls start() first, which builds the Session and stores it
 * in the game field that level() and boss() read. The mercy test also calls CombatMath.mayChoose
 * directly with fixed flags before playing the same rule in a world. JUnit's TempDir gives each
 * test its own world folder.
 */
package com.github.prinevo.wrathofpaimon.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.finish.castle.CastleGeneratedMarkers;
import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.combat.CombatMath;
import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the fight rests on, played through the launcher. */
class FightRulesTest {
    @TempDir
    Path world;
    Session game;

    /**
     * Takes the first PaimonEntity in the overworld's entity list and throws
     * NoSuchElementException when there is none, so it only works while a boss exists.
     */
    PaimonEntity boss() {
        return (PaimonEntity) level().entityList().stream().filter(PaimonEntity.class::isInstance).findFirst().orElseThrow();
    }

    ServerLevel level() {
        return game.game.server().overworld();
    }

    /** A fresh world with Paimon 5 blocks from a player who can take a long fight. */
    ServerPlayer start() {
        game = new Session(world);
        // The boss stands at 0 64 5, five blocks along z from the player.
        game.run("/summon wrathofpaimon:paimon 0 64 5");
        ServerPlayer player = game.game.server().getPlayers().get(0);
        // Max health is raised before setHealth(1000) because health is clamped to the maximum;
        // the long tick loops below depend on the player outliving many hits.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        return player;
    }

    @Test
    void onlyTheDeciderMayChooseMercyAliveInSurvivalWithinTwelveBlocksInSight() {
        // 144 is twelve squared, so the sixth argument is a squared distance: 144 passes and 145
        // fails, which puts the limit at exactly twelve blocks, inclusive.
        assertTrue(CombatMath.mayChoose(EncounterState.MERCY, true, true, true, true, 144, true));
        assertFalse(CombatMath.mayChoose(EncounterState.MERCY, true, true, true, true, 145, true));
        // Each of the following calls changes exactly one argument of the passing case, so the
        // state and each flag are shown to be needed on their own.
        assertFalse(CombatMath.mayChoose(EncounterState.FALLING, true, true, true, true, 1, true));
        assertFalse(CombatMath.mayChoose(EncounterState.MERCY, false, true, true, true, 1, true));
        assertFalse(CombatMath.mayChoose(EncounterState.MERCY, true, false, true, true, 1, true));
        assertFalse(CombatMath.mayChoose(EncounterState.MERCY, true, true, false, true, 1, true));
        assertFalse(CombatMath.mayChoose(EncounterState.MERCY, true, true, true, false, 1, true));
        assertFalse(CombatMath.mayChoose(EncounterState.MERCY, true, true, true, true, 1, false));

        start();
        // After the mercy scene has had 115 ticks to show its choices, the player is moved to z
        // 20, fifteen blocks from the boss at z 5 and past the twelve-block limit, so the SPARE
        // click must change nothing.
        game.run("tick 45", "/paimon_debug mercy", "tick 115", "/tp 0 64 20", "click SPARE", "tick 1");
        assertEquals(EncounterState.MERCY, boss().state(), "a choice from 15 blocks away is refused");
    }

    @Test
    void theDirectorPicksOnlyMovesOfItsPhaseInTheirRangeOffTheCooldownOfTheirLastFullRun() {
        ServerPlayer player = start();
        Set<MoveId> phaseOne = EnumSet.of(MoveId.ROYAL_CLEAVE_CHAIN, MoveId.SERAPHIC_COMET, MoveId.CRIMSON_HORIZON, MoveId.HEAVENFALL_ARSENAL);
        // Holds the tick at which each move was last seen ending after a full run; a move cut
        // short is not recorded, so only full runs are held to their cooldown here.
        Map<MoveId, Integer> ended = new EnumMap<>(MoveId.class);
        MoveId running = null;
        int started = 0;
        int since = 0;
        for (int tick = 0; tick < 3000; tick++) {
            game.run("tick 1");
            // Health is refilled each tick so the player survives all 3000 ticks of attacks.
            player.setHealth(1000);
            // A negative moveId means no move is running.
            MoveId now = boss().moveId() < 0 ? null : MoveId.decode(boss().moveId());
            // A move counts as ended when the id changes away from it and at least its duration
            // has passed since it began, e.g. duration 60, started at tick 100, changed at tick
            // 170: recorded as ending at 170.
            if (now != running && running != null && tick - since >= running.duration) {
                ended.put(running, tick);
            }
            if (now != null && now != running) {
                since = tick;
                started++;
                assertTrue(phaseOne.contains(now), now + " in phase one");
                assertTrue(now != MoveId.SERAPHIC_COMET || boss().distanceTo(player) <= 8.5, "comet only up close");
                Integer end = ended.get(now);
                // With cooldown 100 and an end at tick 500, the same move may not start again
                // before tick 600.
                assertTrue(end == null || tick - end >= now.cooldown, now + " again after " + (end == null ? 0 : tick - end));
            }
            running = now;
        }
        // At least five starts make sure the loop saw enough moves for the checks above to mean
        // something.
        assertTrue(started >= 5, started + " moves");
    }

    @Test
    void crimsonHorizonMaximumRunsAndCoolsDownUnderItsOwnName() {
        start();
        game.run("/paimon_debug phase 2");
        int maximum = 0;
        // In phase two a forced crimson_cross may turn into the maximum, which shows as
        // THRONEBREAKER's ordinal; over forty tries it must happen at least once.
        for (int i = 0; i < 40; i++) {
            game.run("/paimon_debug attack crimson_cross");
            maximum += boss().moveId() == MoveId.THRONEBREAKER.ordinal() ? 1 : 0;
        }
        assertTrue(maximum > 0, "in phase two one crimson in five becomes the maximum");
        game.run("/paimon_debug attack crimson_horizon_maximum");
        assertEquals(MoveId.THRONEBREAKER.ordinal(), boss().moveId());
        // Ticks at most 320 times until moveId is -1, so the maximum runs to its end and its
        // cooldown starts.
        for (int tick = 0; tick < 320 && boss().moveId() >= 0; tick++) {
            game.run("tick 1");
        }
        assertEquals(-1, boss().moveId());
        // The player is put four blocks along z from where the boss now stands before the next
        // forced crosses.
        game.run(String.format("/tp %d 64 %d", (int) boss().getX(), (int) boss().getZ() + 4));
        for (int i = 0; i < 40; i++) {
            game.run("/paimon_debug attack crimson_cross");
            // While the maximum cools down, every one of these forty forced crosses must stay a
            // plain CRIMSON_HORIZON.
            assertEquals(MoveId.CRIMSON_HORIZON.ordinal(), boss().moveId(), "no maximum while it cools down");
        }
    }

    @Test
    void enoughPoiseFromHitsWhileItRecoversStaggersIt() {
        ServerPlayer player = start();
        // Ten ticks into the forced cleave, a hit of 40 lands before its recovery and must not
        // stagger it.
        game.run("/paimon_debug attack royal_cleave_chain", "tick 10");
        boss().hurt(player.damageSources().playerAttack(player), 40);
        // Another 44 ticks, 54 in all, bring the cleave into its recovery with the move still
        // running.
        game.run("tick 44");
        assertEquals(MoveId.ROYAL_CLEAVE_CHAIN.ordinal(), boss().moveId(), "no poise outside its recovery");
        // A hit of 30 during recovery does not stagger; a further hit of 45 one tick later does,
        // ending the move.
        boss().hurt(player.damageSources().playerAttack(player), 30);
        assertEquals(MoveId.ROYAL_CLEAVE_CHAIN.ordinal(), boss().moveId(), "not enough poise");
        game.run("tick 1");
        boss().hurt(player.damageSources().playerAttack(player), 45);
        assertEquals(-1, boss().moveId(), "staggered: its move is cut off");
        // Twenty-seven ticks later the boss still has no move, since a stagger holds it.
        game.run("tick 27");
        assertEquals(-1, boss().moveId(), "held while staggered");
    }

    @Test
    void theRevivalHandsOverToPhaseTwoImmuneUntilThenAndHuntsThePlayer() {
        ServerPlayer player = start();
        // LEAVE TO DIE is clicked from near the boss, then the player moves to z 50, forty-five
        // blocks from the boss at z 5.
        game.run("tick 45", "/paimon_debug mercy", "tick 115", "click LEAVE TO DIE", "/tp 0 64 50");
        // Ticks at most 40 times until the revival begins.
        for (int tick = 0; tick < 40 && boss().state() != EncounterState.REVIVING; tick++) {
            game.run("tick 1");
        }
        // After 300 + 299 ticks, with an attack between them, the boss must still be reviving at
        // health 1, so the attack did no harm; the next tick, the 600th, hands over to PHASE_TWO.
        game.run("tick 300", "attack " + boss().getId(), "tick 299");
        assertEquals(EncounterState.REVIVING, boss().state());
        assertEquals(1.0F, boss().getHealth(), "no harm while it revives");
        game.run("tick 1");
        assertEquals(EncounterState.PHASE_TWO, boss().state());
        assertEquals(500.0F, boss().getMaxHealth());
        assertEquals(0.23, boss().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // At z 50 the player is past 40 blocks, so there is no target yet; ten ticks later the
        // boss has taken the player as its target and started a move.
        assertNull(boss().getTarget(), "the player is beyond 40 blocks");
        game.run("tick 10");
        assertEquals(player, boss().getTarget());
        assertTrue(boss().moveId() >= 0, "its phase-two opener");
    }

    @Test
    void aMarkerPlacedByTheCastleGivesPaimonTheCastleScope() {
        start();
        // A placement marker set at 30 64 30 is copied into a 1x1x1 template.
        game.run("/setblock 30 64 30 wrathofpaimon:paimon_placement");
        StructureTemplate template = new StructureTemplate();
        template.fillFromWorld(level(), new BlockPos(30, 64, 30), new Vec3i(1, 1, 1), false, null);
        // The castle box spans x 20..60, y 60..90, z -40..0, and the template is placed at 40 64
        // -20, inside it, through the CastleGeneratedMarkers processor for that box.
        BoundingBox castle = new BoundingBox(20, 60, -40, 60, 90, 0);
        template.placeInWorld(level(), new BlockPos(40, 64, -20), new BlockPos(0, 0, 0),
            new StructurePlaceSettings().addProcessor(CastleGeneratedMarkers.forCastle("minecraft:overworld", castle)), level().getRandom(), 3);
        // Two ticks let the placed marker spawn its Paimon, which is told apart from the summoned
        // one by its x of 40.5, the block centre.
        game.run("tick 2");
        PaimonEntity spawned = (PaimonEntity) level().entityList().stream().filter(e -> e instanceof PaimonEntity && e.getX() == 40.5).findFirst().orElseThrow();
        // Its persistent SCOPE UUID must equal the identity made from the same dimension name and
        // box.
        assertEquals(CastleNpcContexts.identity("minecraft:overworld", castle), spawned.getPersistentData().getUUID(CastleNpcContexts.SCOPE));
    }
}
