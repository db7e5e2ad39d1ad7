/*
 * Plays the castle blacksmith and his forge through Session, which feeds console lines (commands,
 * ticks, clicks, keys) to a running game and returns the logged output that the asserts search.
 * The shared Smith helpers open the dialogue, pick choices and read the per-player ForgeSavedData
 * ledger. openForge adds the shift-click that moves the held item into the forge. The tests cover
 * spawning and standing still, a roll with its reveal and cooldown, the rare-roll credit, a config
 * that fixes rarity and timing, the castle-scoped save file, legacy recovery, and the screen's
 * dimming of the world behind it.
 */
package com.github.prinevo.wrathofpaimon.smith;

import static com.github.prinevo.wrathofpaimon.smith.Smith.ledger;
import static com.github.prinevo.wrathofpaimon.smith.Smith.player;
import static com.github.prinevo.wrathofpaimon.smith.Smith.say;
import static com.github.prinevo.wrathofpaimon.smith.Smith.smith;
import static com.github.prinevo.wrathofpaimon.smith.Smith.talk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarProgressData;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyNetwork;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeMenu;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeRarity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeSavedData;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The smith and his forge, played from the launcher's console. */
class SmithForgeTest {
    @TempDir
    Path world;

    @Test
    void smithAppearsFromAGeneratedMarkerAfterAReloadOrBySummonAndStaysPut() {
        // Session.play runs these lines in one game and quits, so the marker is saved and the next
        // Session loads the world anew.
        Session.play(world, "/setblock 3 64 3 wrathofpaimon:blacksmith_placement[generated=true]", "quit");
        Session s = new Session(world);
        // The marker's block reads as air after loading, and the summon adds a second smith near
        // the origin.
        String out = s.run("tick 3", "block 3 64 3", "/summon wrathofpaimon:castle_blacksmith 0 64 -4");
        assertTrue(out.contains("[entity] added wrathofpaimon:castle_blacksmith #"), out);
        assertTrue(out.contains("[block] 3, 64, 3 minecraft:air\n[chat] Summoned new Castle Blacksmith\n"), out);
        CastleBlacksmithEntity smith = smith(s);
        out = s.run("attack " + smith.getId(), "tick 100");
        assertFalse(out.contains("[entity] hurt"), out);
        // The asserted position is the centre of the marker's block, so this is the smith that
        // came from the marker, and 100 ticks after the hit it has neither moved nor lost health.
        assertEquals(new Vec3(3.5, 64, 3.5), smith.position(), "never walks");
        assertEquals(30, smith.getHealth());
    }

    /** Takes the dialogue's forge choice and shift-clicks the first hotbar item into the forge's slot. */
    static String openForge(Session s, String choice) {
        // Sneaking turns the click on slot 28 into a shift-click; the screen is printed once the
        // move has had a tick.
        return say(s, choice) + s.run("sneak on", "slot 28", "sneak off", "tick 1", "screen");
    }

    @Test
    void forgeRollsAnAffixRevealsItThenRefusesUntilTheCooldownAndRareRollsNeedACredit() {
        Session s = new Session(world);
        s.run("/summon wrathofpaimon:castle_blacksmith 2 64 2", "give minecraft:iron_sword", "tick 2");
        String out = talk(s);
        // The first node lists its four choices in this order.
        assertTrue(out.contains("[screen] text: Castle Blacksmith\n[screen] text: The forge is hot. What do you need?\n[screen] text: Forge\n"
            + "[screen] text: Jobs\n[screen] text: How does the forge work?\n[screen] text: Leave\n"), out);
        out = openForge(s, "Forge");
        assertTrue(out.contains("[menu] open wrathofpaimon:castle_forge\n[screen] close\n[screen] open Castle Blacksmith\n"), out);
        assertTrue(out.contains("[screen] text: CASTLE FORGE\n[screen] text: AVAILABLE\n[screen] text: CURRENT AFFIX\n[screen] text: No affix\n"), out);
        assertTrue(out.endsWith("[screen] button: Roll affix\n"), out);

        // The click on slot 0 right after the roll tries to take the item out, which the asserts
        // below show is refused.
        out = s.run("click Roll affix", "tick 1", "slot 0", "tick 1", "screen");
        assertTrue(out.startsWith("[payload] wrathofpaimon:spy__forge_roll\n[sound] wrathofpaimon:finish.forge_start\n"), out);
        // The cooldown starts at the roll, not when the reveal ends, and the button stays inactive
        // while forging.
        assertTrue(out.contains("text: NEXT ROLL 24h 00m") && out.endsWith("[screen] button: Forging... (inactive)\n"), out);
        ForgeMenu menu = (ForgeMenu) player(s).containerMenu;
        AffixData rolled = AffixData.read(menu.item());
        // Nothing was picked up by that click, yet the item already carries its affix, so the
        // outcome is fixed before the reveal plays.
        assertTrue(menu.getCarried().isEmpty() && rolled != null, "the slot stays locked while the reveal runs");
        // Seventy ticks are enough here for the reveal to end, with its sounds and the affix name
        // and rarity title shown.
        out = s.run("tick 70", "screen");
        assertTrue(out.contains("[sound] minecraft:block.anvil.use\n[sound] minecraft:block.amethyst_block.chime\n"), out);
        assertTrue(out.contains("[sound] wrathofpaimon:finish.forge_finish\n"), out);
        assertTrue(out.contains("[screen] text: WORK FINISHED\n[screen] text: CURRENT AFFIX\n[screen] text: " + rolled.affix().name() + "\n[screen] text: "
            + rolled.rarity().title() + "\n"), out);

        // The ticket again from the client: the roll is refused, the affix stays as it is.
        SpyNetwork.channel().sendToServer(new SpyNetwork.ForgeRoll(menu.containerId, menu.nonce));
        // The instance UUID identifies one roll, so an unchanged UUID shows the resent ticket with
        // the same container id and nonce rolled nothing.
        assertEquals(rolled.instance(), AffixData.read(menu.item()).instance());
        out = s.run("key escape", "tick 1", "inv");
        assertTrue(out.endsWith("[inv] 0*: 1 minecraft:iron_sword\n"), "closing gives the item back: " + out);
        talk(s);
        out = openForge(s, "Forge");
        // Either reading is accepted, since the minute rounding depends on the ticks already
        // spent.
        assertTrue(out.contains("text: NEXT ROLL 23h 59m") || out.contains("text: NEXT ROLL 24h 00m"), out);
        assertTrue(out.endsWith("[screen] button: Roll affix (inactive)\n"), out);

        // A rare roll is offered only with a credit, and gives Rare or better.
        s.run("key escape", "tick 1");
        talk(s);
        // With no credit the Jobs node offers no rare forge.
        assertFalse(say(s, "Jobs").contains("Rare forge"));
        // The credit is written straight into the ledger, and Back then Jobs shows the node again
        // with the new count.
        ledger(s).jobs.restoreRolls(player(s).getUUID(), 1);
        say(s, "Back");
        assertTrue(say(s, "Jobs").contains("text: I have work. You have 1 rare rolls to spend.\n"));
        out = openForge(s, "Rare forge (1)") + s.run("click Use rare roll", "tick 71", "screen");
        // The count reads 1 in the forge before the rare roll is used, and the ledger holds 0
        // afterwards.
        assertTrue(out.contains("text: RARE ROLLS: 1\n"), out);
        assertTrue(out.endsWith("[screen] text: WORK FINISHED\n") || out.contains("text: WORK FINISHED\n"), out);
        ForgeRarity rarity = AffixData.read(((ForgeMenu) player(s).containerMenu).item()).rarity();
        // The check relies on the rarities being declared from lowest to highest.
        assertTrue(rarity.ordinal() >= ForgeRarity.RARE.ordinal(), rarity.name());
        assertEquals(0, ledger(s).jobs.rolls(player(s).getUUID()));
    }

    @Test
    void configuredRollIsMythicForTheFamiliarGateShowsItsTooltipAndTheScopedLedgerKeepsTheCooldown() throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        // The weights put all chance on the last entry, and the roll comes out MYTHIC; the 2-hour
        // cooldown and 20-tick reveal are what the asserts below count on.
        Files.writeString(world.resolve("serverconfig/wrathofpaimon-castle.toml"),
            "rollCooldownHours = 2\nrollAnimationDuration = 20\nrarityWeights = [0, 0, 0, 0, 0, 1]\n");
        Session s = new Session(world);
        s.run("/summon wrathofpaimon:castle_blacksmith 2 64 2", "give minecraft:iron_sword", "tick 2");
        talk(s);
        openForge(s, "Forge");
        // One tick plus nineteen equals the 20-tick reveal, so the finish sounds close the output
        // exactly.
        String out = s.run("click Roll affix", "tick 1", "screen") + s.run("tick 19");
        assertTrue(out.contains("text: NEXT ROLL 2h 00m") && out.endsWith("[sound] wrathofpaimon:finish.forge_finish\n"
            + "[sound] minecraft:block.amethyst_cluster.hit\n[sound] minecraft:block.beacon.activate\n[sound] minecraft:entity.experience_orb.pickup\n"), out);
        AffixData rolled = AffixData.read(((ForgeMenu) player(s).containerMenu).item());
        assertEquals(ForgeRarity.MYTHIC, rolled.rarity());
        // A Mythic roll also marks the player in FamiliarProgressData.
        assertTrue(FamiliarProgressData.get(s.game.server()).mythicObtained(player(s).getUUID()));

        // The tooltip over the forged item: its name, then the details while Shift is held, in a crimson frame.
        int[] border = new int[1];
        // At LOWEST priority the listener runs after the others and records the border colour the
        // tooltip is drawn with.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderTooltipEvent.Color.class, e -> border[0] = e.getBorderStart());
        s.run("key escape", "tick 1");
        talk(s);
        out = say(s, "Forge") + s.run("slot 28", "slot 0", "tick 1", "screen");
        assertTrue(out.contains("[screen] text: Hold Shift \u2022 details\n"), out);
        assertTrue(out.contains("text: " + rolled.affix().name()), out);
        // Holding sneak acts as Shift and adds the affix's stat line for the rolled power.
        assertTrue(s.run("sneak on", "screen").contains("[screen] text: " + rolled.affix().stat(rolled.power()) + "\n"));
        // The red byte of the border start must be at least 0xC9 and the green byte at most 0x4A.
        assertTrue((border[0] >> 16 & 0xFF) >= 0xC9 && (border[0] >> 8 & 0xFF) <= 0x4A, Integer.toHexString(border[0]));

        // The save file name carries the current castle context's UUID without dashes.
        String scope = CastleNpcContexts.current(player(s)).toString().replace("-", "");
        s.run("quit");
        assertTrue(Files.exists(world.resolve("data/wrathofpaimon_forge_rolls_" + scope + ".dat")));
        s = new Session(world);
        s.run("tick 2");
        talk(s);
        out = openForge(s, "Forge");
        // The cooldown is read back after the reload, so it lives in that scoped file.
        assertTrue(out.contains("text: NEXT ROLL 1h 59m") || out.contains("text: NEXT ROLL 2h 00m"), out);

        // Old unscoped records go to a castle smith that has none of its own, once.
        out = s.run("key escape", "/wop castle recover_legacy_smith");
        // Recovery needs an unused castle smith to be selected, and none is.
        assertTrue(out.contains("[chat] Select an unused castle Smith first."), out);
        s.run("/tp 300 64 0", "/summon wrathofpaimon:castle_blacksmith 302 64 2", "tick 2");
        // Two credits go into the server-wide ledger, which holds the records that recovery hands
        // on.
        ForgeSavedData.get(s.game.server()).jobs.restoreRolls(player(s).getUUID(), 2);
        talk(s);
        // Talking to the far smith selects it; the first recovery succeeds and the second is
        // refused, so records move only once.
        out = s.run("key escape", "/wop castle recover_legacy_smith", "/wop castle recover_legacy_smith");
        assertTrue(out.contains("[chat] Recovered legacy Smith records for the selected castle. Speak to its Smith again.\n[chat] Select an unused"), out);
        talk(s);
        assertTrue(say(s, "Jobs").contains("You have 2 rare rolls to spend."));
    }

    @Test
    void theForgeScreenDimsTheWorldBehindItOnce() {
        // This session is made with true, and the test reads pixels from the client's main render
        // target.
        Session s = new Session(world, true);
        s.run("/summon wrathofpaimon:castle_blacksmith 2 64 2", "tick 2");
        // The low byte of the ARGB value is the blue channel of the sky at pixel (1, 5).
        int sky = s.game.client().getMainRenderTarget().readPixels().getRGB(1, 5) & 0xFF;
        talk(s);
        assertTrue(say(s, "Forge").contains("(ForgeScreen)"));
        int behind = s.game.client().getMainRenderTarget().readPixels().getRGB(1, 5) & 0xFF;
        // The same pixel behind the forge screen is about half as bright, within 2.
        assertEquals(sky / 2, behind, 2, "sky " + sky);
    }
}
