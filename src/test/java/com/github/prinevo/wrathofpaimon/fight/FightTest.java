/*
 * Plays the Paimon fight through a Session's console, sending lines such as "tick N", "attack
 * <id>", "click <label>" and "/paimon_debug ..." and checking the boss's state, health and move
 * along with the text each run returns. That text is a log of tagged lines such as "[chat]",
 * "[bossbar]", "[payload]" and "[screen]", searched with contains or counted by splitting on a
 * tag. summon() or a direct new Session sets the game field that run(), level(), bosses(), boss()
 * and player() read, so it must come first in each test. tickUntil advances one tick at a time for
 * conditions whose exact tick is not fixed.
 */
package com.github.prinevo.wrathofpaimon.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonFxCast;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpySavedData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Paimon fight from the launcher's console, job by job. */
class FightTest {
    @TempDir
    Path world;
    Session game;

    String run(String... lines) {
        return game.run(lines);
    }

    Level level() {
        return game.game.server().overworld();
    }

    List<PaimonEntity> bosses() {
        return level().entityList().stream().filter(PaimonEntity.class::isInstance).map(PaimonEntity.class::cast).toList();
    }

    /**
     * Uses the entity list's order; get(0) throws when no Paimon exists.
     */
    PaimonEntity boss() {
        return bosses().get(0);
    }

    ServerPlayer player() {
        return game.game.server().getPlayers().get(0);
    }

    /** A fresh world with Paimon 5 blocks from the player, who stands at 0.5 64 0.5. */
    String summon() {
        game = new Session(world);
        return run("/summon wrathofpaimon:paimon 0 64 5");
    }

    /** Ticks one at a time until the condition holds, at most max ticks. */
    void tickUntil(BooleanSupplier condition, int max) {
        // The condition is checked before each tick, so no tick runs if it already holds; the last
        // assertTrue fails the test once max ticks pass without it.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            run("tick 1");
        }
        assertTrue(condition.getAsBoolean(), "within " + max + " ticks");
    }

    @Test
    void spawnsFromTheEggTheGeneratedMarkerAndSummonButNotFromAHandPlacedMarker() {
        game = new Session(world);
        // In order: the egg is used on the block under 0 64 5; a generated marker at 10 64 0 must
        // become air after its tick; a marker placed by hand at -10 64 0 must stay with its block
        // entity after 10 ticks; a /summon at 0 64 -10; then a generated marker at 20 64 0 set
        // just before quit, with no tick for it to run.
        String out = run("give wrathofpaimon:paimon_spawn_egg", "useon 0 63 5", "tick 1",
            "/setblock 10 64 0 wrathofpaimon:paimon_placement[generated=true]", "tick 2", "block 10 64 0",
            "give wrathofpaimon:paimon_placement", "useon -10 63 0", "tick 10", "block -10 64 0",
            "/summon wrathofpaimon:paimon 0 64 -10", "/setblock 20 64 0 wrathofpaimon:paimon_placement[generated=true]", "quit");
        assertTrue(out.contains("[use] wrathofpaimon:paimon_spawn_egg on 0, 63, 5 up: CONSUME"), out);
        assertTrue(out.contains("[block] 10, 64, 0 minecraft:air"), out);
        assertTrue(out.contains("[block] -10, 64, 0 wrathofpaimon:paimon_placement, block entity"), out);
        assertTrue(out.contains("[chat] Summoned new Paimon"), out);
        // Three bosses in spawn order, each at its block's centre; the hand-placed marker adds
        // none.
        assertEquals(List.of("0.5 64.0 5.5", "10.5 64.0 0.5", "0.5 64.0 -9.5"), bosses().stream()
            .map(b -> b.getX() + " " + b.getY() + " " + b.getZ()).toList());

        // The marker saved before its tick ran spawns on the next start.
        out = Session.play(world, "tick 2", "block 20 64 0");
        assertTrue(out.contains("[block] 20, 64, 0 minecraft:air"), out);
        // Splitting with limit -1 gives one more piece than there are matches, so length - 1
        // counts the added-Paimon lines, four of them.
        assertEquals(4, out.split("\\[entity\\] added wrathofpaimon:paimon", -1).length - 1, out);
    }

    @Test
    void aHitOrANearPlayerStartsTheFightWhoseDirectorTeleportsHurtsAndResetsAnEmptyArena() {
        summon();
        // A hit starts the fight with no wait.
        run("attack " + boss().getId());
        assertEquals(EncounterState.PHASE_ONE, boss().state(), "a hit starts the fight at once");
        run("/tp 0 64 40", "tick 1");
        // One tick after the player moves 35 blocks away, the boss is within 9 blocks of them
        // again.
        assertTrue(boss().distanceTo(player()) < 9, "teleported near the far target");

        // After a reset the boss is still WAITING 25 ticks later, and by 20 ticks more the nearby
        // player has started PHASE_ONE with a full boss bar.
        String out = run("/paimon_debug reset", "tick 25");
        assertEquals(EncounterState.WAITING, boss().state());
        out = run("tick 20");
        assertEquals(EncounterState.PHASE_ONE, boss().state());
        assertTrue(out.contains("[bossbar] Paimon 100%"), out);
        // 150 ticks of fighting must include a hit on the player.
        out = run("tick 150");
        assertTrue(out.contains("[entity] hurt minecraft:player #"), out);

        player().setHealth(20);
        // With the player about 400 blocks off, the fight holds through 400 ticks (1 + 399) and
        // falls back to WAITING within 2 more, removing the boss bar.
        run("tick 1", "/tp 0 64 400", "tick 399");
        assertEquals(EncounterState.PHASE_ONE, boss().state());
        out = run("tick 2");
        assertEquals(EncounterState.WAITING, boss().state());
        assertTrue(out.contains("% removed"), out);
    }

    @Test
    void everyMoveDealsItsDamageThroughItsHitShapes() {
        // The expected damage of each move's first hit on the player, kept in insertion order.
        Map<String, Float> moves = new LinkedHashMap<>();
        moves.put("royal_cleave_chain", 12.5F);
        moves.put("black_star_cascade", 8.2F);
        moves.put("crimson_cross", 4.8F);
        moves.put("blazing_edict", 13.0F);
        moves.put("storm_of_the_throne", 10.5F);
        moves.put("black_sun_collapse", 8.2F);
        moves.put("crimson_horizon_maximum", 18.0F);
        moves.put("kneel", 20.0F);
        moves.put("fractured_heaven", 10.0F);
        moves.put("crownwheel_pursuit", 10.0F);
        moves.forEach((move, damage) -> {
            // Each move runs in its own world folder under the temp dir, so no move sees another's
            // world.
            game = new Session(world.resolve(move));
            run("/summon wrathofpaimon:paimon 0 64 5", "/paimon_debug attack " + move);
            int duration = MoveId.parse(move).duration;
            if (move.equals("crownwheel_pursuit")) {
                // The obelisks fall round the player: stand where the first one lands.
                run("tick 72");
                // The first captured effect with cue 3 gives the landing point through to(), and
                // the player is put on that block.
                Vec3 landing = PaimonVfxClient.snapshot().stream().map(PaimonFxCast::packet).filter(p -> p.cue() == 3)
                    .findFirst().orElseThrow().to();
                run("/tp " + (int) Math.floor(landing.x) + " 64 " + (int) Math.floor(landing.z));
                // From 72 ticks in, 70 more ticks are allowed for the hit in place of the move's
                // own duration.
                duration = 70;
            }
            float first = 0;
            // The loop stops at the first tick that lowers the player's health, so first is that
            // tick's damage, e.g. 20 - 7.5 = 12.5 for the cleave.
            for (int t = 0; t < duration && first == 0; t++) {
                float before = player().getHealth();
                run("tick 1");
                first = before - player().getHealth();
            }
            assertEquals(damage, first, 0.01F, move);
        });
    }

    @Test
    void aLethalBlowInPhaseOneLeavesPaimonFallenAndTheSpareChoiceMakesItAFriend() {
        summon();
        run("tick 45");
        // At health 0.5 the attack is lethal; in phase one it leaves the boss FALLING at health 1
        // and removes its boss bar.
        boss().setHealth(0.5F);
        String out = run("attack " + boss().getId(), "tick 1");
        assertEquals(EncounterState.FALLING, boss().state());
        assertEquals(1.0F, boss().getHealth());
        assertTrue(out.contains("% removed"), out);
        // 54 ticks of falling lead to MERCY, which sends the dialogue payload and opens the
        // cutscene screen; 115 ticks more bring up the choices.
        out = run("tick 54");
        assertEquals(EncounterState.MERCY, boss().state());
        assertTrue(out.contains("[payload] wrathofpaimon:dialogue\n[screen] open Paimon Cutscene"), out);
        out = run("tick 115", "screen");
        assertTrue(out.contains("[screen] text: Finish me, or show mercy.\n"), out);
        assertTrue(out.contains("[screen] text: SPARE\n[screen] text: LEAVE TO DIE"), out);

        // SPARE sends the mercy payload and gives SPARING; 40 ticks later the boss is FRIENDLY at
        // 400 health with its line on the HUD, and a second line follows within 200 ticks.
        out = run("click SPARE", "tick 1");
        assertTrue(out.contains("[payload] wrathofpaimon:mercy"), out);
        assertEquals(EncounterState.SPARING, boss().state());
        run("tick 40");
        assertTrue(game.game.client().hudTexts().contains("You would spare me?"), game.game.client().hudTexts().toString());
        assertEquals(EncounterState.FRIENDLY, boss().state());
        assertEquals(400.0F, boss().getHealth());
        run("tick 200");
        assertTrue(game.game.client().hudTexts().contains("Then I owe you my life."), game.game.client().hudTexts().toString());
    }

    @Test
    void leftToDiePaimonRevivesIntoPhaseTwoOnceThePlayerWalksAway() {
        summon();
        run("tick 45", "/paimon_debug mercy", "tick 115");
        String out = run("click LEAVE TO DIE", "tick 1");
        assertEquals(EncounterState.ABANDONED, boss().state());
        // Moving 35 blocks off lets the abandoned boss start reviving within 35 ticks.
        run("/tp 0 64 40");
        tickUntil(() -> boss().state() != EncounterState.ABANDONED, 35);
        assertEquals(EncounterState.REVIVING, boss().state());
        // 599 ticks keep it REVIVING and carry five dialogue payloads; the 600th brings PHASE_TWO
        // at 500 health under the Risen bar, at the same block-centred spot.
        out = run("tick 599");
        assertEquals(EncounterState.REVIVING, boss().state());
        assertEquals(5, out.split("\\[payload\\] wrathofpaimon:dialogue", -1).length - 1, out);
        out = run("tick 1");
        assertEquals(EncounterState.PHASE_TWO, boss().state());
        assertEquals(500.0F, boss().getHealth());
        assertTrue(out.contains("[bossbar] Paimon, Risen"), out);
        out = run("entities");
        assertTrue(out.contains("wrathofpaimon:paimon at 0.5 64.0 5.5 health 500.0"), out);
    }

    @Test
    void phaseTwoCastsItsUltimatesAtTheirThresholdsAndDiesAfterItsCutscene() {
        summon();
        String out = run("/paimon_debug phase 2");
        assertTrue(out.contains("[chat] Paimon phase 2 forced."), out);
        assertTrue(out.contains("[bossbar] Paimon, Risen 100%"), out);
        PaimonEntity boss = boss();
        boss.getPersistentData().putBoolean("WopFallenSnapUsed", true);
        // At 330 of 500 health KNEEL starts within 17 ticks, and 80 ticks later a sneaking player
        // still has the full 20 health.
        boss.setHealth(330);
        run("sneak on", "tick 17");
        assertEquals(MoveId.KNEEL.ordinal(), boss.moveId());
        run("tick 80");
        assertEquals(20.0F, player().getHealth(), "Kneel spares a sneaking player");

        boss.setHealth(130);
        // At 130 health FINAL_SENTENCE must begin within 300 ticks.
        tickUntil(() -> boss.moveId() == MoveId.FINAL_SENTENCE.ordinal(), 300);

        boss.setHealth(0.5F);
        // A lethal hit at 0.5 health starts the death cutscene: for 256 ticks the boss stays alive
        // under its bar with three dialogue lines; the next tick gives 70 experience and records
        // DEFEATED for the player, and 20 ticks later the entity is removed.
        out = run("attack " + boss.getId(), "tick 256");
        assertTrue(boss.deathCutscene() && boss.isAlive());
        assertTrue(out.contains("[bossbar] Paimon, Risen"), out);
        assertEquals(3, out.split("\\[payload\\] wrathofpaimon:dialogue", -1).length - 1, "its three last lines");
        out = run("tick 1");
        assertTrue(out.contains("[xp] +70, total 70"), out);
        assertEquals(SpySavedData.EncounterResult.DEFEATED, SpySavedData.forEntity(player()).encounterResult());
        out = run("tick 20");
        assertTrue(out.contains("[entity] removed wrathofpaimon:paimon #" + boss.getId()), out);
    }

    @Test
    void eatingAGoldenAppleNearTheFightingBossMakesItsNextMoveAPunish() {
        summon();
        run("give minecraft:golden_apple 3");
        // Three fresh fights: each first move comes 40 ticks in, after the apple (32 ticks) is eaten.
        for (int fight = 0; fight < 3; fight++) {
            // After 31 ticks the apple is still being eaten, so the stack still holds 3 - fight;
            // the CONSUME line is the result of starting the use.
            String out = run("/paimon_debug reset", "/paimon_debug phase 1", "use", "tick 31");
            assertTrue(out.contains("[use] minecraft:golden_apple: CONSUME"), out);
            assertEquals(3 - fight, player().getMainHandItem().getCount());
            // 12 more ticks (43 in all) finish the apple and pass the first move at 40, which must
            // be the close-range punish.
            run("tick 12");
            assertEquals(MoveId.CRIMSON_HORIZON.ordinal(), boss().moveId(), "the punish at close range");
        }
        assertTrue(player().getMainHandItem().isEmpty());
    }

    @Test
    void theClientHoldsTheCastsTheArenaStageAndTheQueuedLines() {
        summon();
        // 45 ticks in the HUD shows the arena title; forcing KNEEL adds its name and the phase-two
        // stage title, and the client keeps a KNEEL effect with cue 4.
        run("tick 45");
        assertTrue(game.game.client().hudTexts().contains("The Arena Descends"), game.game.client().hudTexts().toString());
        run("/paimon_debug attack kneel", "tick 20");
        assertTrue(game.game.client().hudTexts().contains("KNEEL."), game.game.client().hudTexts().toString());
        assertTrue(game.game.client().hudTexts().contains("Phase Two"), "the new arena stage's title");
        assertTrue(PaimonVfxClient.snapshot().stream().anyMatch(c -> c.packet().move() == MoveId.KNEEL.ordinal() && c.packet().cue() == 4));
    }

    @Test
    void debugCommandsReplyAndRefuse() {
        summon();
        assertTrue(run("/paimon_debug attack royal_cleave_chain").contains("[chat] Forced Royal Cleave."));
        assertTrue(run("/paimon_debug attack nothing").contains("[chat] Unknown Paimon move."));
        assertTrue(run("/paimon_debug ultimate fractured_heaven").contains("[chat] Forced Ultimate: Fractured Heaven — Cathedral Rupture."));
        assertTrue(run("/paimon_debug ultimate royal_cleave_chain").contains("[chat] Choose kneel or fractured_heaven."));
        assertTrue(run("/paimon_debug phase 1").contains("[chat] Paimon phase 1 forced."));
        assertEquals(EncounterState.PHASE_ONE, boss().state());
        assertTrue(run("/paimon_debug mercy").contains("[chat] Mercy scene forced."));
        assertEquals(EncounterState.MERCY, boss().state());
        assertTrue(run("/paimon_debug reset").contains("[chat] Paimon encounter reset."));
        assertEquals(EncounterState.WAITING, boss().state());
        assertTrue(run("/paimon_debug arena on").contains("[chat] Phase-two arena preview enabled."));
        assertTrue(run("/paimon_debug arena domain").contains("[chat] King's Domain arena preview enabled."));
        assertTrue(run("/paimon_debug arena off").contains("[chat] Arena preview hidden."));
        assertTrue(run("/paimon_debug arena auto").contains("[chat] Arena returned to encounter control."));
        // With the player moved to 0 64 60, the command finds no boss within its 40-block search.
        assertTrue(run("/tp 0 64 60", "/paimon_debug reset").contains("[chat] No Paimon within 40 blocks."));

        List<String> failures = new ArrayList<>();
        // A console source at permission level 4 with no entity collects failures through the
        // overridden sendFailure, so the player-only refusal can be read back.
        CommandSourceStack console = new CommandSourceStack(game.game.server(), game.game.server().overworld(), null, 4) {
            @Override
            public void sendFailure(Component message) {
                failures.add(message.getString());
            }
        };
        game.game.server().getCommands().performPrefixedCommand(console, "/paimon_debug reset");
        assertEquals(List.of("Run this command as a player."), failures);
    }

    @Test
    void aPlayerSavedWithHealthThatIsNotANumberLogsInWithOne() throws IOException {
        game = new Session(world);
        // quit saves the player file, which is then rewritten with Health set to NaN; the next
        // Session.play must log the player in at 1 of 20.
        run("quit");
        Path file = world.resolve("playerdata/" + player().getUUID() + ".dat");
        CompoundTag tag = NbtIo.readCompressed(Files.newInputStream(file), NbtAccounter.unlimitedHeap());
        tag.putFloat("Health", Float.NaN);
        NbtIo.writeCompressed(tag, Files.newOutputStream(file));
        assertTrue(Session.play(world, "health").contains("[health] 1.0 / 20.0"));
    }

    @Test
    void blocksOfTheBreakableTagInsideItsShapesBreakWhileItFightsUnlessMobGriefingIsOff() {
        summon();
        // Going by the assertions, glass is in the breakable tag and stone is not; while the boss
        // waits, the glass at its body stays.
        run("/setblock 0 65 5 minecraft:glass", "/setblock 1 65 5 minecraft:stone", "tick 20", "block 0 65 5");
        assertEquals("minecraft:glass", key(0, 65, 5), "not while it waits");
        // The finally turns mobGriefing back on before the remaining checks, whatever the
        // assertion does.
        try {
            run("/gamerule mobGriefing false", "/paimon_debug phase 1", "tick 5");
            assertEquals("minecraft:glass", key(0, 65, 5), "not with mob griefing off");
        } finally {
            run("/gamerule mobGriefing true");
        }
        // Glass is set in front of and far behind the boss before a forced cleave, whose first
        // tick must break the glass in its body at 0 65 5.
        run("/setblock 0 65 -1 minecraft:glass", "/setblock 0 65 -12 minecraft:glass", "/paimon_debug attack royal_cleave_chain", "tick 1");
        assertEquals("minecraft:air", key(0, 65, 5), "inside its body");
        assertEquals("minecraft:stone", key(1, 65, 5), "not in the tag");
        run("tick 40");
        // After 40 ticks the swing has cleared 0 65 -1 but not 0 65 -12.
        assertEquals("minecraft:air", key(0, 65, -1), "inside its swing");
        assertEquals("minecraft:glass", key(0, 65, -12), "outside it");
    }

    /**
     * Gives the registry name of the block at the position, such as "minecraft:air".
     */
    String key(int x, int y, int z) {
        return BuiltInRegistries.BLOCK.getKey(level().getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }
}
