/*
 * Tests without a game session: BookSpawnCycle is driven directly through delay, tick, reset and
 * retry, and BookZoneSavedData through add, bounds, save and load. The asserted values pin the
 * clamping ranges of delays, what the store refuses, and which malformed saved entries are dropped
 * or repaired on load.
 */
package com.github.prinevo.wrathofpaimon.books;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.github.prinevo.wrathofpaimon.paimon.spy.book.BookSpawnCycle;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.BookZoneSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The countdown between waves and the limits of the zone store. */
class BookRulesTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.parse("minecraft:overworld");

    @Test
    void countdownStartsAt40CountsDueTicksAndWaitsAWaveOrARetry() {
        BookSpawnCycle cycle = new BookSpawnCycle();
        // A new cycle starts at 40 ticks, and constructor values are clamped into 0..1199, as -5
        // and 5000 show.
        assertEquals(40, cycle.delay());
        assertEquals(List.of(0, 1199), List.of(new BookSpawnCycle(-5).delay(), new BookSpawnCycle(5000).delay()));
        cycle = new BookSpawnCycle(1);
        // tick(false) leaves the count alone; from 1, the first tick(true) reaches 0 without being
        // due and the second reports due.
        assertFalse(cycle.tick(false));
        assertFalse(cycle.tick(true));
        assertTrue(cycle.tick(true));
        assertTrue(cycle.tick(true), "stays due until reset or retry");
        // reset(-1) yields 1199, unlike the constructor, which turned -5 into 0.
        cycle.reset(-1);
        assertEquals(1199, cycle.delay());
        cycle.reset(600);
        assertEquals(600, cycle.delay());
        // retry clamps into 1..1199: 0 becomes 1 and 5000 becomes 1199.
        cycle.retry(0);
        assertEquals(1, cycle.delay());
        cycle.retry(5000);
        assertEquals(1199, cycle.delay());
    }

    @Test
    void zoneStoreRefusesDuplicatesFarPositionsAndMoreThan2048AndReadsBackWhatIsSane() {
        BookZoneSavedData data = new BookZoneSavedData();
        // add returns false for a duplicate, for an x of 30,000,001 and for a y of 4097.
        assertTrue(data.add(OVERWORLD, new BlockPos(1, 2, 3)));
        assertFalse(data.add(OVERWORLD, new BlockPos(1, 2, 3)));
        assertFalse(data.add(OVERWORLD, new BlockPos(30_000_001, 64, 0)));
        assertFalse(data.add(OVERWORLD, new BlockPos(0, 4097, 0)));
        // Positions 1 to MAX_ZONES - 1 plus the first zone fill the store exactly to MAX_ZONES.
        for (int i = 1; i < BookZoneSavedData.MAX_ZONES; i++) {
            assertTrue(data.add(OVERWORLD, new BlockPos(i, 64, 0)));
        }
        assertFalse(data.add(OVERWORLD, new BlockPos(0, 64, 9)), "at the cap");
        // For origin 1, 2, 3 the box reaches two blocks out from the block centre on x and z (x
        // -0.5..3.5, z 1.5..5.5) and 15 blocks up from y 2, a 4 x 15 x 4 box.
        assertEquals(new AABB(-0.5, 2, 1.5, 3.5, 17, 5.5), BookZoneSavedData.bounds(new BlockPos(1, 2, 3)));

        ListTag zones = new ListTag();
        // Rows in order: valid; same origin again; bad dimension id; no origin; origin too far
        // out; nether delay 9000; no delay. Read back, the duplicate (first kept), bad id, missing
        // origin and far origin are gone, 9000 is clamped to 1199 and the missing delay becomes
        // 40.
        for (Object[] z : new Object[][] {{"minecraft:overworld", 5L, 90}, {"minecraft:overworld", 5L, 7}, {"bad id!", 6L, 1},
                {"minecraft:overworld", null, 1}, {"minecraft:overworld", new BlockPos(31_000_000, 0, 0).asLong(), 1},
                {"minecraft:the_nether", 5L, 9000}, {"minecraft:overworld", 8L, null}}) {
            CompoundTag zone = new CompoundTag();
            zone.putString("Dimension", (String) z[0]);
            if (z[1] != null) zone.putLong("Origin", (Long) z[1]);
            if (z[2] != null) zone.putInt("Delay", (Integer) z[2]);
            zones.add(zone);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Zones", zones);
        // Loads, saves and loads again, so the expectations hold after a round trip.
        BookZoneSavedData read = BookZoneSavedData.load(BookZoneSavedData.load(tag).save(new CompoundTag(), null));
        assertEquals(List.of("minecraft:overworld " + BlockPos.of(5) + " 90", "minecraft:the_nether " + BlockPos.of(5) + " 1199",
                "minecraft:overworld " + BlockPos.of(8) + " 40"),
            read.snapshot().stream().map(e -> e.getKey().dimension() + " " + e.getKey().origin() + " " + e.getValue().delay()).toList());
        // A full store survives the round trip with all MAX_ZONES entries.
        assertEquals(BookZoneSavedData.MAX_ZONES, BookZoneSavedData.load(data.save(new CompoundTag(), null)).zones().size());
    }
}
