/*
 * Game-session tests of cursed book zones: a marker placed with generated=true registers a zone
 * and turns to air after a tick, while an item-placed one stays and registers nothing. The two
 * helpers read a zone's countdown from BookZoneSavedData and collect the CursedBookEntity
 * instances near the world origin; the tests drive ticks, difficulty, teleports and commands, then
 * compare chat output and stored countdowns.
 */
package com.github.prinevo.wrathofpaimon.books;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.BookZoneSavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Book zones from the launcher: markers, the spawn cycle, the commands and saving. */
class BookZoneTest {
    /**
     * Only a marker whose generated state is true registers a zone; the test sets that state by
     * command.
     */
    private static final String ZONE = "/setblock 3 64 3 wrathofpaimon:cursed_book_zone[generated=true]";

    @TempDir
    Path world;

    /**
     * Finds the zone with this origin in any dimension and returns its countdown; orElseThrow
     * fails the test when there is none.
     */
    static int delay(MinecraftServer server, BlockPos origin) {
        return BookZoneSavedData.get(server).zones().entrySet().stream()
            .filter(e -> e.getKey().origin().equals(origin)).findFirst().orElseThrow().getValue().delay();
    }

    static List<CursedBookEntity> books(MinecraftServer server) {
        // A box around the world origin that covers every zone used in these tests, from y -64 to
        // 320.
        return server.overworld().getEntitiesOfClass(CursedBookEntity.class, new AABB(-64, -64, -64, 64, 320, 64));
    }

    @Test
    void generatedMarkerRegistersAZoneAndAHandPlacedOneDoesNothing() {
        Session session = new Session(world);
        // The item-placed marker at 9 64 9 is still a block after 300 ticks and the list stays at
        // 0, while the command-placed one is air one tick later and counts 1.
        String out = session.run("give wrathofpaimon:cursed_book_zone", "useon 9 63 9", "tick 300", "block 9 64 9",
            "/paimon_books list", ZONE, "tick 1", "block 3 64 3", "/paimon_books list");
        assertTrue(out.contains("[block] 9, 64, 9 wrathofpaimon:cursed_book_zone, block entity"), out);
        assertTrue(out.contains("[chat] Book zones: 0 total | 0 in this dimension.\n[chat] Changed the block at 3, 64, 3"), out);
        assertTrue(out.contains("[block] 3, 64, 3 minecraft:air\n[chat] Book zones: 1 total | 1 in this dimension."), out);

        // The marker is saved by quit without any tick, so the next session can only register it
        // through the tick scheduled when its block entity loads.
        String saved = Session.play(world, "/setblock 6 64 6 wrathofpaimon:cursed_book_zone[generated=true]", "quit");
        assertTrue(saved.contains("Changed the block at 6, 64, 6"), saved);
        // Before the tick the block still stands with its block entity; the tick scheduled on load
        // registers the zone and clears the block.
        String loaded = Session.play(world, "block 6 64 6", "tick 1", "block 6 64 6", "/paimon_books list");
        assertTrue(loaded.contains("[block] 6, 64, 6 wrathofpaimon:cursed_book_zone, block entity wrathofpaimon:cursed_book_zone "
            + "(BookZoneBlockEntity)\n"), loaded);
        assertTrue(loaded.contains("[block] 6, 64, 6 minecraft:air\n[chat] Book zones: 1 total | 1 in this dimension."), loaded);
    }

    @Test
    void booksSpawnOnTheCountdownWithAPlayerNearAndNeverInPeaceful() {
        Session session = new Session(world);
        MinecraftServer server = session.game.server();
        BlockPos origin = new BlockPos(3, 64, 3);
        // In peaceful the countdown does not move: 60 ticks later it still reads 40 and no book
        // appears.
        String peaceful = session.run("/difficulty peaceful", ZONE, "tick 60", "/paimon_books show");
        assertTrue(peaceful.contains("[chat] Book zone: 3, 64, 3 | 4 x 4 x 15 | next wave 40 ticks"), peaceful);
        assertFalse(peaceful.contains("[entity] added"), peaceful);

        // After switching to normal, 40 ticks bring the countdown to zero without a spawn and the
        // 41st tick spawns the wave, matching the due rule in BookRulesTest.
        assertFalse(session.run("/difficulty normal", "tick 40").contains("[entity] added"));
        String wave = session.run("tick 1");
        // Splitting on the marker text gives one more piece than matches, so length minus one
        // counts the spawned books.
        assertEquals(2, wave.split("\\[entity\\] added wrathofpaimon:cursed_book", -1).length - 1, wave);
        AABB box = BookZoneSavedData.bounds(origin);
        // The hull of the zone box and the book's box equals the zone box only when the book lies
        // inside it.
        books(server).forEach(book -> assertEquals(box, box.minmax(book.getBoundingBox()), "inside the zone's box"));
        int next = delay(server, origin);
        // After a wave the countdown is reset into 600..1199.
        assertTrue(next >= 600 && next <= 1199, "after a spawn: " + next);

        // 30 64 30 is more than 16 blocks from the zone, so 20 ticks leave the countdown
        // unchanged; back at the origin one tick lowers it by one.
        session.run("/tp 30 64 30", "tick 20");
        assertEquals(next, delay(server, origin), "no player within 16 blocks: the countdown waits");
        session.run("/tp 3 64 3", "tick 1");
        assertEquals(next - 1, delay(server, origin));

        // Switching back to peaceful removes both books within one tick.
        String despawn = session.run("/difficulty peaceful", "tick 1");
        assertEquals(2, despawn.split("\\[entity\\] removed wrathofpaimon:cursed_book", -1).length - 1, despawn);
    }

    @Test
    void aFullZoneWaitsAndAZoneWithNoRoomRetriesSoon() {
        Session session = new Session(world);
        MinecraftServer server = session.game.server();
        BlockPos origin = new BlockPos(3, 64, 3);
        // The second marker at y 48 sits where no book has room; 38 ticks leave the first zone
        // close to its wave.
        session.run(ZONE, "/setblock 0 48 0 wrathofpaimon:cursed_book_zone[generated=true]", "tick 38");
        for (int i = 0; i < 5; i++) {
            // Five books stacked two blocks apart above the zone, at y 66 to 74.
            session.run("/summon wrathofpaimon:cursed_book 3 " + (66 + 2 * i) + " 3");
        }
        session.run("tick 3");
        // The wave tops the zone up to six books, so it adds only one.
        assertEquals(6, books(server).size(), "five there, so only one more");
        int buried = delay(server, new BlockPos(0, 48, 0));
        // A zone with no room retries within 40..80 ticks instead of waiting a full wave delay.
        assertTrue(buried >= 40 && buried <= 80, "no room in the stone: a retry, " + buried);

        // Forces the first zone to retry with delay 1, so it comes due within the next two ticks
        // while six books are alive.
        BookZoneSavedData.get(server).zones().get(new BookZoneSavedData.Key(Level.OVERWORLD.location(), origin)).retry(1);
        session.run("tick 2");
        assertEquals(6, books(server).size());
        // With six books already alive near the zone, no book is added and the countdown is set to
        // 100.
        assertEquals(100, delay(server, origin), "six alive near the zone: wait 100 ticks");
    }

    @Test
    void commandsListShowRemoveAndTheRegistryCountAndClear() {
        // Show and remove run first with no zone, then two zones register, the near one is
        // removed, a second remove finds nothing, and the registry is counted and cleared.
        String out = Session.play(world, "/paimon_books show", "/paimon_books remove", ZONE,
            "/setblock 100 64 100 wrathofpaimon:cursed_book_zone[generated=true]", "tick 1", "/paimon_books list",
            "/paimon_books show", "/paimon_books remove", "/paimon_books remove", "/paimon_books show", "/wop bookzones count",
            "/wop bookzones clear_registry", "/wop bookzones count", "/paimon_books list");
        // show searches 256 blocks and remove only 32, as the two messages show.
        assertTrue(out.contains("""
            [chat] No registered book zone within 256 blocks.
            [chat] No registered book zone within 32 blocks.
            """), out);
        // The near zone reads 39 while the far one at 100 64 100 still reads 40, since no player
        // is within 16 blocks of it; after the near one is removed, only the far zone is left to
        // count and clear.
        assertTrue(out.contains("""
            [chat] Book zones: 2 total | 2 in this dimension.
            [chat] Book zone: 3, 64, 3 | 4 x 4 x 15 | next wave 39 ticks
            [chat] Removed book zone at 3, 64, 3. Existing books remain.
            [chat] No registered book zone within 32 blocks.
            [chat] Book zone: 100, 64, 100 | 4 x 4 x 15 | next wave 40 ticks
            [chat] Persistent cursed-book zones: 1
            [chat] Cleared 1 saved cursed-book-zone positions. Existing blocks were not removed.
            [chat] Persistent cursed-book zones: 0
            [chat] Book zones: 0 total | 0 in this dimension.
            """), out);
    }

    @Test
    void zonesAndTheirCountdownsAreSavedAndReadBack() {
        // 15 ticks take the near zone from 40 to 25 before quit saves.
        Session.play(world, ZONE, "/setblock 100 64 100 wrathofpaimon:cursed_book_zone[generated=true]", "tick 15", "quit");
        String again = Session.play(world, "/paimon_books list", "/paimon_books show");
        // The reloaded countdown continues at 25 rather than restarting at 40.
        assertTrue(again.contains("[chat] Book zones: 2 total | 2 in this dimension.\n"
            + "[chat] Book zone: 3, 64, 3 | 4 x 4 x 15 | next wave 25 ticks"), again);
    }
}
