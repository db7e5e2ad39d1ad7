/*
 * Checks where a Riftglass teleport may land by driving a console game Session in a fresh
 * temporary world. Each test first gives the ashen signet, runs one tick and then reads the first
 * player. The helper safe wraps TeleportLanding.safe for a feet position, and aimed gives the
 * landing along the current look. The second test also presses and releases right-click to use the
 * signet, then checks the action-bar message, the player's position and the item cooldown.
 */
package com.github.prinevo.wrathofpaimon.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.github.prinevo.wrathofpaimon.paimon.spy.TeleportLanding;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where a Riftglass teleport may land: safe spots, the end of loaded ground, and the pass through panes and bars. */
class TeleportLandingTest {
    @TempDir
    Path world;
    Session game;
    ServerPlayer player;

    @BeforeEach
    void start() {
        game = new Session(world);
        game.run("give wrathofpaimon:ashen_signet", "tick 1");
        player = game.game.server().getPlayers().getFirst();
    }

    /**
     * Positions are feet positions: the asserts treat y 64 as standing on the ground and y 63.5 as
     * inside the stone.
     */
    boolean safe(double x, double y, double z) {
        return TeleportLanding.safe(player, new Vec3(x, y, z));
    }

    @Test
    void aSafeSpotHasRoomFirmGroundNoHazardAndLiesInTheWorld() {
        assertTrue(safe(5.5, 64, 5.5), "on the ground");
        assertFalse(safe(5.5, 66, 5.5), "in the air");
        assertFalse(safe(5.5, 63.5, 5.5), "inside stone");
        // The stone at 318 gives firm ground under y 319, so that case can fail only on the height
        // limit.
        game.run("/setblock 5 63 5 minecraft:magma_block", "/setblock 7 64 7 minecraft:fire", "/setblock 9 318 9 minecraft:stone");
        assertFalse(safe(5.5, 64, 5.5), "on magma");
        assertFalse(safe(7.5, 64, 7.5), "in fire");
        assertFalse(safe(9.5, 319, 9.5), "above the build height");
        // Shrinking the border to 20 puts its edge between x 8.5, still safe, and x 10.5.
        player.serverLevel().getWorldBorder().setSize(20);
        assertTrue(safe(8.5, 64, 8.5));
        assertFalse(safe(10.5, 64, 8.5), "past the world border");
    }

    @Test
    void theAimEndsWhereTheLoadedWorldEndsAndPassesPanesAndBars() {
        game.run("look 0 0");
        // Yaw 0 and pitch 0 face along +z, so the landing is read from z, with one block of slack.
        assertEquals(48, TeleportLanding.aimed(player).orElseThrow().z, 1.0, "48 blocks along a flat look");
        player.serverLevel().getWorldBorder().setSize(20);
        double end = TeleportLanding.aimed(player).orElseThrow().z;
        assertTrue(end > 8 && end < 10, "before the border's unloaded chunks: " + end);

        // Looking straight up from y 310 with a pane at 318, the pass finds no room beyond it, so
        // the player stays put and the signet takes no cooldown.
        String out = game.run("/tp 0 310 0", "/setblock 0 318 0 minecraft:glass_pane", "look 0 -90", "press right", "release right");
        assertTrue(out.contains("[actionbar] No clear space beyond the barrier."), out);
        assertEquals(310, player.getY(), 1.0E-6);
        assertFalse(player.getCooldowns().isOnCooldown(SpyContent.signet()), "a failed pass costs no cooldown");

        // With bars at z 2 at both body heights and a slight downward look, the player lands
        // between z 3 and 4, just past the bars, and the cooldown starts.
        game.run("/tp 0 64 0", "/setblock 0 64 2 minecraft:iron_bars", "/setblock 0 65 2 minecraft:iron_bars", "look 0 10", "press right", "release right");
        assertTrue(player.getZ() > 3 && player.getZ() < 4, "beyond the bars: " + player.position());
        assertTrue(player.getCooldowns().isOnCooldown(SpyContent.signet()));
    }
}
