/*
 * Plays the Ashen Signet's rift modes through console input, with a fresh Session and a signet
 * given before each test. select() holds right until the wheel opens and clicks a sector. use()
 * makes a short right-click that runs the mode stored on the item. Tests check positions, action
 * bar messages, payloads, the cooldown, the drawn landing preview and the tooltip. A use during
 * the cooldown does nothing, so tests tick past it before the next use.
 */
package com.github.prinevo.wrathofpaimon.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;
import com.github.prinevo.wrathofpaimon.paimon.spy.AshenSignetItem;
import com.github.prinevo.wrathofpaimon.paimon.spy.AshenSignetItem.RiftMode;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Paimon's Riftglass played from the console: the gesture and wheel, each mode, phase, the preview, the tooltip. */
class RiftglassTest {
    @TempDir
    Path world;
    Session game;

    @BeforeEach
    void start() {
        game = new Session(world);
        // Each test starts with the signet in selected slot 0.
        game.run("give wrathofpaimon:ashen_signet", "tick 1");
    }

    ServerPlayer player() {
        return game.game.server().getPlayers().getFirst();
    }

    /** Holds the right button until the wheel opens, points at the mode's sector and lets go. */
    String select(String label) {
        // Seven held ticks open the wheel, where six do not, as the first test shows; the click
        // comes while the button is still held and the release commits it.
        return game.run("press right", "tick 7", "click " + label, "release right");
    }

    /** A short right-click: the stored mode. */
    String use() {
        // Released without a tick in between, too short for the wheel to open.
        return game.run("press right", "release right", "tick 1");
    }

    @Test
    void shortClickUsesTheStoredModeAndHoldingOpensTheWheel() {
        // Two held ticks still count as a short click: the stored mode's payload is sent and no
        // screen opens.
        String out = game.run("press right", "tick 2", "release right");
        assertTrue(out.contains("[payload] wrathofpaimon:spy__rift_use_mode"), out);
        assertFalse(out.contains("[screen] open") || out.contains("[use]"), out);

        // After six held ticks there is no wheel yet; the seventh opens it.
        out = game.run("press right", "tick 6");
        assertFalse(out.contains("[screen] open"), out);
        out = game.run("tick 1", "screen");
        assertTrue(out.contains("[screen] open Riftglass"), out);
        for (RiftMode mode : RiftMode.values()) {
            assertTrue(out.contains("[screen] text: " + mode.label() + "\n"), out);
        }
        out = game.run("release right");
        // Releasing with no sector clicked commits Blink, the mode the signet starts with.
        assertTrue(out.contains("[payload] wrathofpaimon:spy__rift_mode_select\n[actionbar] Riftglass • Blink\n[screen] close"), out);

        out = select("Swap");
        assertTrue(out.contains("[actionbar] Riftglass • Swap"), out);
        assertEquals(RiftMode.SWAP, AshenSignetItem.mode(player().getMainHandItem()));
        out = use();
        // Swap with no living target in the look line only prints a message.
        assertTrue(out.contains("[actionbar] No living target in the rift line."), out);
    }

    @Test
    void blinkLandsWhereTheLookMeetsTheGroundOrBeyondAPane() {
        // Looking 45 degrees down from eye height meets the floor as far ahead as the eye is high,
        // so the player lands at z 0.5 plus the eye height.
        String out = game.run("look 0 45", "press right", "release right", "inv", "pos");
        double eye = player().getEyeHeight();
        assertEquals(0.5 + eye, player().getZ(), 1.0E-3);
        assertEquals(64.02, player().getY(), 1.0E-3);
        assertTrue(out.contains("[payload] wrathofpaimon:spy__teleport_effect"), out);
        assertTrue(out.contains("[inv] 0*: 1 wrathofpaimon:ashen_signet (cooling down)"), out);
        assertTrue(player().getCooldowns().isOnCooldown(SpyContent.signet()));

        // Two panes stacked at z 3, straight ahead.
        game.run("/tp 0 64 0", "/setblock 0 64 3 minecraft:glass_pane", "/setblock 0 65 3 minecraft:glass_pane", "look 0 0");
        // Still cooling down from the first blink, so this use does nothing.
        use();
        assertEquals(new Vec3(0.5, 64, 0.5), player().position(), "cooling down, nothing moves");
        // 80 ticks let the cooldown run out.
        game.run("tick 80");
        use();
        // The blink passes the pane and lands between z 4 and z 5.
        assertTrue(player().getZ() > 4.0 && player().getZ() < 5.0, "beyond the pane: " + player().position());

        // Looking 80 degrees up finds no landing place.
        out = game.run("look 0 -80", "press right", "release right");
        assertTrue(out.contains("[actionbar] No clear landing place."), out);
    }

    @Test
    void rewindGoesBackToTheLastBlinkWhileItIsFresh() {
        // The blink gives Rewind a point to go back to, and the 80 ticks clear the cooldown.
        use();
        select("Rewind");
        game.run("tick 80");
        String out = use();
        assertEquals(new Vec3(0.5, 64, 0.5), player().position());
        assertTrue(out.contains("[payload] wrathofpaimon:spy__teleport_effect"), out);
        // The first rewind used up the point.
        out = use();
        assertTrue(out.contains("[actionbar] No previous rift to return to."), out);

        select("Blink");
        game.run("look 0 45", "tick 70");
        use();
        select("Rewind");
        // 600 ticks after the blink, the rewind point has closed.
        out = game.run("tick 600", "press right", "release right");
        assertTrue(out.contains("[actionbar] The previous rift has closed."), out);
    }

    @Test
    void swapTradesPlacesAndCrossStepLandsBehindTheMobFacingIt() {
        // The skeleton is 6 blocks ahead, and a 15-degree downward look keeps it in the rift line.
        game.run("/summon minecraft:skeleton 0 64 6", "tick 1", "look 0 15");
        Entity skeleton = player().serverLevel().entityList().stream().filter(e -> e != player()).findFirst().orElseThrow();
        select("Swap");
        use();
        // Player and skeleton trade exact positions.
        assertEquals(new Vec3(0.5, 64, 6.5), player().position());
        assertEquals(new Vec3(0.5, 64, 0.5), skeleton.position());

        game.run("look 180 15");
        select("Cross-Step");
        game.run("tick 100");
        String out = use();
        assertTrue(out.contains("[payload] wrathofpaimon:spy__teleport_effect"), out);
        // In Minecraft a yaw in radians faces (-sin, 0, cos), so subtracting that vector scaled by
        // 1.08 gives the spot 1.08 blocks behind the skeleton.
        float yaw = skeleton.getYRot() * (float) Math.PI / 180F;
        Vec3 behind = skeleton.position().subtract(-Math.sin(yaw) * 1.08, 0, Math.cos(yaw) * 1.08);
        assertEquals(behind.x, player().getX(), 0.01);
        assertEquals(behind.z, player().getZ(), 0.01);
        Vec3 toMob = skeleton.position().subtract(player().position());
        // Minecraft yaw is atan2(dz, dx) in degrees minus 90, so this checks, within one degree,
        // that the player faces the skeleton.
        assertEquals(Math.toDegrees(Math.atan2(toMob.z, toMob.x)) - 90, player().getYRot(), 1.0);

        // Far from the skeleton with a level look, Cross-Step finds no target.
        out = game.run("/tp 20 64 20", "look 0 0", "press right", "release right");
        assertTrue(out.contains("[actionbar] No target."), out);
    }

    @Test
    void theAnchorIsKeptAcrossARespawnAndReturnedTo() {
        game.run("/tp 3 64 3");
        select("Set Anchor");
        String out = use();
        assertTrue(out.contains("[actionbar] Rift anchor fixed here."), out);

        // After death and a respawn at 0, 64, 0, the anchor still works from a newly given signet.
        out = game.run("/kill", "tick 1", "respawn", "give wrathofpaimon:ashen_signet", "tick 1");
        assertTrue(out.contains("[respawn] Player at 0, 64, 0"), out);
        select("Return Anchor");
        out = use();
        assertEquals(new Vec3(3.5, 64, 3.5), player().position());
        assertTrue(out.contains("[payload] wrathofpaimon:spy__teleport_effect"), out);

        // Stone fills the anchor spot; 120 ticks clear the cooldown, and reaching the anchor
        // through the stone switches the stored mode to PHASE.
        out = game.run("/tp 0 64 0", "/setblock 3 64 3 minecraft:stone", "/setblock 3 65 3 minecraft:stone", "tick 120", "press right", "release right");
        assertTrue(out.contains("[actionbar] Anchor reached through solid matter • PHASE"), out);
        assertEquals(new Vec3(3.5, 64, 3.5), player().position());
        assertEquals(RiftMode.PHASE, AshenSignetItem.mode(player().getMainHandItem()));
    }

    @Test
    void returnAnchorBringsThePlayerBackFromTheFallenRealm() {
        select("Set Anchor");
        use();
        // The teleport into the realm is made in code, and Return Anchor crosses back to the
        // overworld anchor.
        player().teleportTo(game.game.server().getLevel(FallenRealm.KEY), 4096.5, 64, 0.5, 0, 0);
        select("Return Anchor");
        String out = use();
        assertTrue(out.contains("[level] minecraft:overworld"), out);
        assertEquals(Level.OVERWORLD, player().level().dimension());
        assertEquals(new Vec3(0.5, 64, 0.5), player().position());
    }

    @Test
    void phaseSinksHoversAndRisesThroughBlocksWithoutInWallDamage() {
        select("Phase");
        // Sneaking in Phase sends the phase state and input payloads and sinks the player.
        String out = game.run("sneak on", "tick 5");
        assertTrue(out.contains("[payload] wrathofpaimon:spy__rift_phase_state\n[payload] wrathofpaimon:spy__rift_phase_input"), out);
        game.run("sneak off", "tick 5");
        double sunk = player().getY();
        assertTrue(sunk < 63.5, "sank into the floor: " + sunk);
        game.run("tick 40");
        assertEquals(sunk, player().getY(), 1.0E-6, "hovers inside");
        // Health stays at 20, so hovering inside the floor causes no suffocation damage.
        assertEquals(20.0F, player().getHealth());
        game.run("jump on", "tick 5");
        assertTrue(player().getY() > sunk + 0.5, "rises");

        // After phase is left and 30 ticks pass in the block, the wall damages the player.
        game.run("jump off", "sneak on", "tick 5", "sneak off", "hold 1", "tick 30");
        assertTrue(player().getHealth() < 20.0F, "out of phase, the wall hurts");
    }

    @Test
    void theLandingPreviewFollowsTheAim() {
        // Eye height is about 1.62, so a 45-degree look reaches z about 2.1 and the preview is
        // drawn on block 0 64 2; at 30 degrees it reaches about 3.3 and the preview moves to block
        // 0 64 3.
        String out = game.run("look 0 45", "tick 1", "block 0 64 2", "block 0 64 3");
        assertTrue(out.contains("[block] 0, 64, 2 minecraft:air, drawn mesh position_color triangles 480 vertices"), out);
        assertTrue(out.contains("[block] 0, 64, 3 minecraft:air\n"), out);
        out = game.run("look 0 30", "tick 1", "block 0 64 2", "block 0 64 3");
        assertTrue(out.contains("[block] 0, 64, 2 minecraft:air\n"), out);
        assertTrue(out.contains("[block] 0, 64, 3 minecraft:air, drawn mesh position_color triangles 480 vertices"), out);
        // After hold 1, no preview is drawn.
        out = game.run("hold 1", "tick 1", "block 0 64 3");
        assertTrue(out.contains("[block] 0, 64, 3 minecraft:air\n"), out);
    }

    @Test
    void theTooltipShowsTheLoreAndWithShiftTheAbilities() {
        String out = game.run("tooltip");
        // Without shift the output opens with the name, two lore lines and the shift hint, in that
        // order.
        assertTrue(out.startsWith("[tooltip] Paimon's Riftglass\n[tooltip] a shard of a chaos god, once belonging to Paimon.\n"
            + "[tooltip] the fractures still bend toward places that aren't here.\n[tooltip] Hold Shift • abilities\n"), out);
        out = game.run("sneak on", "tooltip");
        assertFalse(out.contains("Hold Shift"), out);
        // With shift, each mode's label is listed with a description.
        for (RiftMode mode : RiftMode.values()) {
            assertTrue(out.contains("[tooltip] " + mode.label() + " - "), out);
        }
    }
}
