/*
 * Runs the game through Session in a fresh temporary world and checks what it prints as well as
 * registry and config values. The three tests cover content registration and the creative tab
 * listing, placing an impaled player and finding it again after a reload, and reading the server
 * config file with its fallbacks.
 */
package com.github.prinevo.wrathofpaimon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game through the launcher, as a player would, and reads what it prints. */
class StartTest {
    /**
     * JUnit gives each test a new empty folder, so worlds never carry over between tests; later
     * Session.play calls within one test reopen the same world.
     */
    @TempDir
    Path world;

    @Test
    void startRegistersTheContentAndTheCreativeTab() {
        String out = Session.play(world);
        // Each variant shares one id across its block, item and block entity type.
        for (int n = 1; n <= 3; n++) {
            ResourceLocation id = WrathOfPaimon.prefix("impaled_player_" + n);
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id), id + " block");
            assertTrue(BuiltInRegistries.ITEM.containsKey(id), id + " item");
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id), id + " block entity type");
        }
        assertTrue(BuiltInRegistries.ITEM.containsKey(WrathOfPaimon.prefix("creative_tab_icon")));
        // Builds the expected tab line: every mod item except the tab icon, sorted by path and
        // joined as namespace:path with commas. Example: paths impaled_player_2 and
        // impaled_player_1 become wrathofpaimon:impaled_player_1, wrathofpaimon:impaled_player_2.
        String expected = BuiltInRegistries.ITEM.keySet().stream()
            .filter(id -> id.getNamespace().equals(WrathOfPaimon.MODID) && !id.getPath().equals("creative_tab_icon"))
            .map(ResourceLocation::getPath).sorted().map(path -> WrathOfPaimon.MODID + ":" + path)
            .collect(Collectors.joining(", "));
        // Guards against a derived list that happens to lack the variants, which would make the
        // next check pass on the wrong content.
        assertTrue(expected.contains("wrathofpaimon:impaled_player_1, wrathofpaimon:impaled_player_2, wrathofpaimon:impaled_player_3"));
        // The trailing newline pins the end of the tab line, so no extra item may follow the
        // listed ones.
        assertTrue(out.contains("[creative tab] wrathofpaimon:main \"Wrath of Paimon\": " + expected + "\n"), out);
    }

    @Test
    void impaledPlayerIsPlacedDrawnByItsVariationAndKeptInTheWorld() {
        // Using the item on the top face of 0 63 0 puts the block at 0 64 0; quit saves the world
        // for the second session.
        String out = Session.play(world, "give wrathofpaimon:impaled_player_2", "useon 0 63 0", "tick 1", "block 0 64 0", "quit");
        assertTrue(out.contains("[chat] Gave 1 [Impaled Player] to Player"), out);
        assertTrue(out.contains("[use] wrathofpaimon:impaled_player_2 on 0, 63, 0 up: SUCCESS"), out);
        assertTrue(out.contains("[block] 0, 64, 0 wrathofpaimon:impaled_player_2, block entity wrathofpaimon:impaled_player_2 "
            + "(ImpaledPlayerTwoBlockEntity), drawn wrathofpaimon:geo/block/impaled_player_2_spear.geo.json with "
            + "wrathofpaimon:textures/block/paimon_spear.png, drawn wrathofpaimon:geo/block/impaled_player_2_corpse.geo.json "
            + "with minecraft:textures/entity/player/wide/steve.png"), out);

        // A second session over the same folder: the block and its block entity come back from the
        // save.
        String again = Session.play(world, "tick 1", "block 0 64 0", "useon 0 63 0");
        assertTrue(again.contains("[block] 0, 64, 0 wrathofpaimon:impaled_player_2, block entity wrathofpaimon:impaled_player_2 "
            + "(ImpaledPlayerTwoBlockEntity), drawn wrathofpaimon:geo/block/impaled_player_2_spear"), again);
        // The hand now holds air, since the one given item was used up, so the same use passes.
        assertTrue(again.contains("[use] minecraft:air on 0, 63, 0 up: PASS"), again);
    }

    @Test
    void serverConfigComesFromTheWorldFileAndElseTheDefaults() throws IOException {
        // First start with no config file: every value is its default.
        Session.play(world);
        assertEquals(24, CastleConfig.COOLDOWN_HOURS.get());
        assertEquals(70, CastleConfig.ANIMATION_TICKS.get());
        assertEquals(List.of(4800, 2800, 1500, 650, 220, 30), CastleConfig.WEIGHTS.get());
        assertEquals(List.of(1.0, 1.2, 1.45, 1.7, 2.0, 2.4), CastleConfig.MULTIPLIERS.get());

        Files.createDirectories(world.resolve("serverconfig"));
        // Going by the assertions below, 500 lies outside the duration's allowed range and an
        // entry of the multiplier list fails its check, so both keep their defaults while the
        // cooldown and weights come from the file.
        Files.writeString(world.resolve("serverconfig/wrathofpaimon-castle.toml"), """
            rollCooldownHours = 5
            rollAnimationDuration = 500
            rarityWeights = [1, 2, 3, 4, 5, 6]
            statRangeMultipliers = [1.0, 9.0]
            """);
        // A new start reads the file from the world's serverconfig folder.
        Session.play(world);
        assertEquals(5, CastleConfig.COOLDOWN_HOURS.get());
        assertEquals(70, CastleConfig.ANIMATION_TICKS.get(), "out of its range: the default");
        assertEquals(List.of(1, 2, 3, 4, 5, 6), CastleConfig.WEIGHTS.get());
        assertEquals(List.of(1.0, 1.2, 1.45, 1.7, 2.0, 2.4), CastleConfig.MULTIPLIERS.get(), "an entry fails its check");
    }
}
