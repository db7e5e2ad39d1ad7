/*
 * Drives whole game sessions with console script lines and checks the printed log and the world
 * state that the castle features leave behind. Session.play runs one script and returns its log.
 * new Session(world) followed by run keeps the game open for several rounds of lines, and each run
 * returns the log of its own lines. Several tests quit and then open a second Session on the same
 * directory, so what they check afterwards is what the first session saved. Settings payloads
 * queued with send only show their results after a later run ticks the server.
 */
package com.github.prinevo.wrathofpaimon.castle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.finish.FinishStructureNetwork;
import com.github.prinevo.wrathofpaimon.finish.StructureLimits;
import com.github.prinevo.wrathofpaimon.finish.castle.CastleWorldgen;
import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.ward.CastleSpawnWardData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The castle jobs run from the launcher's console, as a player would run them. */
class CastleJobsTest {
    /**
     * JUnit gives each test a fresh empty directory, so saved wards, scopes and structures never
     * carry over from one test to another.
     */
    @TempDir
    Path world;

    /**
     * Takes the first player in the server's list and fails with an index error if none is
     * connected; the tests expect the session's single player.
     */
    private static ServerPlayer player(Session session) {
        return session.game.server().getPlayers().get(0);
    }

    /**
     * Compares positions exactly, which works because an NPC made from a block marker stands on
     * the block's centre: a marker at 10 64 10 gives 10.5, 10.5. Throws NoSuchElementException
     * when nothing stands there.
     */
    private static Entity at(ServerLevel level, double x, double z) {
        return level.entityList().stream().filter(e -> e.getX() == x && e.getZ() == z).findFirst().orElseThrow();
    }

    @Test
    void spawnWardRefusesListedMobsInItsColumnKeepsSavedOnesAndLiftsWhenBroken() {
        // The skeleton at 20 64 20 is summoned before the ward exists. Using the ward on the top
        // face of 0 63 0 puts it at 0 64 0, the block that the second session clears. The enderman
        // pair straddles the column's edge, and the blacksmith checks that unlisted types are
        // still summoned.
        String out = Session.play(world, "/summon minecraft:skeleton 20 64 20", "give wrathofpaimon:castle_spawn_ward", "useon 0 63 0",
            "/summon minecraft:skeleton 10 200 10", "spawn minecraft:enderman 99 64 -100", "spawn minecraft:enderman 100 64 0",
            "/summon wrathofpaimon:castle_blacksmith 5 64 5", "quit");
        // The give and use lines must be adjacent in the log, so the ward was placed by the very
        // next script line.
        assertTrue(out.contains("[chat] Gave 1 [Castle Spawn Ward] to Player\n[use] wrathofpaimon:castle_spawn_ward on 0, 63, 0 up: SUCCESS"), out);
        // This refusal is the skeleton at 10 200 10: being high above the ward does not take it
        // out of the column.
        assertTrue(out.contains("[chat] Unable to summon entity"), out);
        // With the anchor at x 0, the column runs from -100 to 99 on each axis, so x 99, z -100 is
        // an inside corner, and x 100 on the next line is the first block outside.
        assertTrue(out.contains("[spawn] minecraft:enderman at 99, 64, -100: refused at the position check"), out);
        assertTrue(out.contains("[spawn] minecraft:enderman at 100, 64, 0: spawned #"), out);
        assertTrue(out.contains("Summoned new Castle Blacksmith"), out);
        // On quit the ward list is written to a file in the world's data folder, which the second
        // session reads back.
        assertTrue(Files.exists(world.resolve("data/wrathofpaimon_castle_spawn_wards.dat")));

        // Opening the same directory again loads the saved ward. The ghast is refused while the
        // ward stands and is summoned once the ward block is replaced by air.
        Session again = new Session(world);
        String later = again.run("/summon minecraft:ghast 50 64 50", "/setblock 0 64 0 minecraft:air", "/summon minecraft:ghast 50 64 50");
        // The skeleton saved from before the ward was placed is loaded back, not refused.
        assertTrue(later.contains("[entity] added minecraft:skeleton"), "saved inside the ward before it was placed: kept\n" + later);
        assertTrue(later.contains("[chat] Unable to summon entity\n[chat] Changed the block at 0, 64, 0\n[chat] Summoned new Ghast"), later);
        // Breaking the block removes its anchor from the saved data, so the column no longer
        // blocks spawns.
        assertFalse(CastleSpawnWardData.get(again.game.server().overworld()).blocks(new BlockPos(50, 64, 50)));
    }

    @Test
    void markerNpcsGetTheirCastleScopeWhichTalkingSelectsAndRespawnKeeps() {
        Session session = new Session(world);
        ServerLevel level = session.game.server().overworld();
        // Both markers are placed as generated. Only the one at -10 64 -10 then gets a castle
        // identity and box stamped into its block entity's data, so the one at 10 64 10 has to
        // fall back.
        session.run("/setblock 10 64 10 wrathofpaimon:blacksmith_placement[generated=true]",
            "/setblock -10 64 -10 wrathofpaimon:blacksmith_placement[generated=true]");
        BoundingBox castle = new BoundingBox(-60, 0, -60, 0, 120, 0);
        // The identity is computed from the dimension id and the box, so recomputing it from the
        // same inputs, as the fallback below does, yields the same UUID.
        UUID stamped = CastleNpcContexts.identity("minecraft:overworld", castle);
        CastleNpcContexts.stamp(level.getBlockEntity(new BlockPos(-10, 64, -10)).getPersistentData(), stamped, castle);
        // A few ticks let the markers turn into blacksmiths.
        String out = session.run("tick 3", "/tp 8 64 8");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches: here 2, one per marker.
        assertEquals(2, out.split("\\[entity] added wrathofpaimon:castle_blacksmith", -1).length - 1, out);
        // The NPC from the unstamped marker takes the identity of this fixed box in the overworld.
        UUID fallback = CastleNpcContexts.identity("minecraft:overworld", new BoundingBox(-182, 32, -182, 202, 192, 202));
        Entity smith = at(level, 10.5, 10.5);
        assertEquals(fallback, smith.getPersistentData().getUUID(CastleNpcContexts.SCOPE));
        assertEquals(stamped, at(level, -9.5, -9.5).getPersistentData().getUUID(CastleNpcContexts.SCOPE));

        // Talking to the smith plays the dialogue sound and selects its scope. The scope must
        // still be the current one after the player is killed and respawns.
        out = session.run("interact " + smith.getId(), "/kill", "respawn");
        assertTrue(out.contains("[sound] wrathofpaimon:finish.dialogue"), out);
        assertTrue(out.contains("[chat] Killed Player\n") && out.contains("\n[respawn] Player at 0, 64, 0"), out);
        assertEquals(fallback, CastleNpcContexts.current(player(session)));
        session.run("quit");

        // After quit, a fresh server on the same world must still list both scopes, so they were
        // saved.
        MinecraftServer server = new Session(world).game.server();
        assertTrue(CastleNpcContexts.scopes(server).containsAll(List.of(stamped, fallback)), CastleNpcContexts.scopes(server).toString());
    }

    /**
     * Builds the mod's structure settings payload for the fixed name "wrathofpaimon:hall" with no
     * mirror or rotation. Only position, update type, mode, offset, size and integrity vary. It is
     * sent from the client side, and the server handles it on a later tick.
     */
    private static void send(BlockPos pos, StructureBlockEntity.UpdateType update, StructureMode mode, BlockPos offset, Vec3i size, float integrity) {
        PacketDistributor.sendToServer(new FinishStructureNetwork.Settings(pos, update, mode, "wrathofpaimon:hall", offset, size,
            Mirror.NONE, Rotation.NONE, "", true, false, true, integrity, 0L));
    }

    @Test
    void castleStructureCommandAndTheLargeSettingsPayload() {
        Session session = new Session(world);
        ServerLevel level = session.game.server().overworld();
        // In order: a command with no structure block at the spot, one that configures the block
        // at 5 64 0, and one aimed at a structure block placed 1000 blocks away. Creative mode is
        // set first because the payloads below are refused outside it.
        String out = session.run("/gamemode creative", "/paimon_structure castle 5 64 0", "/setblock 5 64 0 minecraft:structure_block", "/paimon_structure castle 5 64 0",
            "/setblock 1000 64 0 minecraft:structure_block", "/paimon_structure castle 1000 64 0");
        assertTrue(out.contains("[chat] Place a structure block at those coordinates first."), out);
        // Each size counts its axis inclusively: 337 - 70 + 1 = 268, 40 - (-64) + 1 = 105, 535 -
        // 302 + 1 = 234.
        assertTrue(out.contains("[chat] Castle area configured: (70, -64, 302) through (337, 40, 535), size 268 x 105 x 234. Open the block and press Save."), out);
        assertTrue(out.contains("[chat] That block is too far from the castle. Put it near (70, -64, 302)."), out);
        StructureBlockEntity block = (StructureBlockEntity) level.getBlockEntity(new BlockPos(5, 64, 0));
        assertEquals(StructureMode.SAVE, block.getMode());
        assertEquals("wrathofpaimon:paimon_castle_full", block.getStructureName());
        // The stored position is relative to the block at 5 64 0: (70 - 5, -64 - 64, 302 - 0) =
        // (65, -128, 302).
        assertEquals(new BlockPos(65, -128, 302), block.getStructurePos());
        assertEquals(StructureLimits.CASTLE_SIZE, block.getStructureSize());
        assertTrue(block.isIgnoreEntities() && block.getShowBoundingBox());

        // What the edit screen sends for values past vanilla's 48: save a 60-block hall, then load it elsewhere.
        BlockPos save = new BlockPos(5, 64, 0);
        BlockPos load = new BlockPos(5, 64, 10);
        // With the save block at 5 64 0 and offset (1, 0, 1), the 60 x 2 x 2 area runs x 6..65, y
        // 64..65, z 1..2, so the block at 65 64 2 sits on its far x edge. Loading from 5 64 10
        // with the same offset puts that block at 65 64 12.
        session.run("/setblock 65 64 2 wrathofpaimon:impaled_player_1", "/setblock 5 64 10 minecraft:structure_block");
        send(save, StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(1, 0, 1), new Vec3i(60, 2, 2), 1.0F);
        send(load, StructureBlockEntity.UpdateType.LOAD_AREA, StructureMode.LOAD, new BlockPos(1, 0, 1), new Vec3i(60, 2, 2), 1.0F);
        // The next four payloads are each refused. 600 exceeds the 512 per-axis limit, NaN
        // integrity fails validation too, a y offset of 250 reaches past build height, and 400
        // blocks along x runs into chunks that are not loaded.
        send(save, StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(1, 0, 1), new Vec3i(600, 2, 2), 1.0F);
        send(save, StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(1, 0, 1), new Vec3i(60, 2, 2), Float.NaN);
        send(save, StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(1, 250, 1), new Vec3i(60, 8, 2), 1.0F);
        send(save, StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(1, 0, 1), new Vec3i(400, 2, 2), 1.0F);
        // One tick lets the server handle the queued payloads, and the log shows them in the order
        // they were sent.
        out = session.run("tick 1", "block 65 64 12");
        assertTrue(out.contains("[payload] wrathofpaimon:finish_structure__settings\n[chat] Structure saved as 'wrathofpaimon:hall'.\n"
            + "[payload] wrathofpaimon:finish_structure__settings\n[chat] Structure 'wrathofpaimon:hall' loaded.\n"), out);
        // Exactly two invalid-settings messages appear: one for the oversized axis and one for the
        // NaN integrity.
        assertEquals(2, out.split("Invalid structure settings. Maximum size/offset: 512 per axis.", -1).length - 1, out);
        assertTrue(out.contains("[chat] That area extends beyond this dimension's build height."), out);
        assertTrue(out.contains("[chat] Some structure chunks are unloaded. Load the whole area before saving or placing it."), out);
        assertTrue(out.contains("[block] 65, 64, 12 wrathofpaimon:impaled_player_1"), out);

        // A structure block near the world's x edge, so a 60-block area from there crosses the
        // world border.
        session.run("/tp 29999950 64 0", "/setblock 29999950 65 0 minecraft:structure_block");
        send(new BlockPos(29999950, 65, 0), StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(1, 0, 0), new Vec3i(60, 1, 1), 1.0F);
        // Sent while the player is near 29999950, far from the block at 5 64 0, so it is not
        // applied.
        send(save, StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(2, 0, 2), new Vec3i(60, 2, 2), 1.0F);
        out = session.run("/tp 5 64 1", "/gamemode survival");
        // The player is back beside the block, but in survival mode, so this payload is not
        // applied either.
        send(save, StructureBlockEntity.UpdateType.SAVE_AREA, StructureMode.SAVE, new BlockPos(2, 0, 2), new Vec3i(60, 2, 2), 1.0F);
        // A run with no lines collects the log that the last payload led to.
        out += session.run();
        assertTrue(out.contains("[chat] That area extends beyond the world border."), out);
        assertFalse(out.contains("saved"), "too far, then not in creative: nothing is handed on\n" + out);
        // The block still holds the offset of the last accepted save; none of the refused payloads
        // changed it.
        assertEquals(new BlockPos(1, 0, 1), block.getStructurePos());
    }

    @Test
    void soundsOfTheModPrintTheirIdsOncePerCooldown() {
        Session session = new Session(world);
        // Each listed id must be registered under wrathofpaimon with the finish. prefix.
        for (String id : new String[] {"blade_draw", "book_flutter", "moth_wings", "unsummon", "affix"}) {
            assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish." + id)), id);
        }
        // Counts every registered sound whose path starts with "finish.", in any namespace.
        assertEquals(40, BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getPath().startsWith("finish.")).count());
        // Using the signet twice in a row and then again after 6 ticks checks the cooldown.
        // Summoning the orb and the book checks their spawn sounds, and the summoned familiar
        // moving for 60 ticks gives its wing sound.
        String out = session.run("give wrathofpaimon:empty_familiar_signet", "use", "use", "tick 6", "use",
            "/summon wrathofpaimon:familiar_poison_orb 2 65 2", "/summon wrathofpaimon:cursed_book 6 66 6",
            "/wopfamiliar give Player finished", "/wopfamiliar summon Player", "move 1", "tick 60", "move 0");
        // Only the first and third uses play a sound, since the second falls inside the 6-tick
        // cooldown.
        assertEquals(2, out.split("\\[sound] wrathofpaimon:finish.item_use", -1).length - 1, "a 6-tick cooldown\n" + out);
        assertTrue(out.contains("[sound] wrathofpaimon:finish.moth_orb\n[chat] Summoned new "), out);
        assertTrue(out.contains("[sound] wrathofpaimon:finish.book_open\n[chat] Summoned new "), out);
        assertTrue(out.contains("[sound] wrathofpaimon:finish.book_flutter"), out);
        assertTrue(out.contains("[sound] wrathofpaimon:finish.moth_wings"), out);

        Entity book = session.game.server().overworld().entityList().stream()
            .filter(e -> e.getType().toString().equals("wrathofpaimon:cursed_book")).findFirst().orElseThrow();
        // Each round teleports onto the book's current block, attacks once and waits 10 ticks, for
        // at most 20 rounds, stopping early once the book is dead. out keeps only the last round,
        // which must hold the death sound.
        for (int hit = 0; hit < 20 && book.isAlive(); hit++) {
            out = session.run("/tp " + (int) Math.floor(book.getX()) + " 64 " + (int) Math.floor(book.getZ()), "attack " + book.getId(), "tick 10");
        }
        assertTrue(out.contains("[sound] wrathofpaimon:finish.book_death"), out);
    }

    @Test
    void castleWorldgenAndTheStructureMixinsAreRegisteredAndJoined() throws IOException {
        // Starting the world with no script lines is enough to load the mod's registries.
        Session.play(world);
        assertTrue(BuiltInRegistries.STRUCTURE_TYPE.containsKey(CastleWorldgen.ID));
        assertTrue(BuiltInRegistries.STRUCTURE_PIECE.containsKey(CastleWorldgen.ID));
        // Reads the mixin config from the classpath. Each class name is matched together with its
        // quotes, so it must appear as a whole JSON string.
        String mixins = new String(getClass().getResourceAsStream("/wrathofpaimon.mixins.json").readAllBytes());
        for (String mixin : new String[] {"\"finish.mixin.LargeStructureEntityMixin\"", "\"mixin.structure.StructureTemplateMarkerMixin\"",
            "\"finish.mixin.client.LargeStructureRendererMixin\"", "\"finish.mixin.client.LargeStructureScreenMixin\""}) {
            assertTrue(mixins.contains(mixin), mixin);
        }
        // The mod's metadata must point the loader at that same mixin config.
        assertTrue(new String(getClass().getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes()).contains("config = \"wrathofpaimon.mixins.json\""));
    }
}
