/*
 * Drives a Session started with true as its second argument (the --gl mode of the class comment)
 * through console lines, holding a mouse button across ticks and then releasing it. Each test
 * reads the printed screen, action bar, sound and payload lines, before and after the release.
 */
package com.github.prinevo.wrathofpaimon.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.github.prinevo.wrathofpaimon.Session;

/** With --gl on a display, the console's buttons are real presses, so the mod's own GLFW polls see a held button. */
class HeldButtonsGlTest {
    @TempDir
    Path world;

    @Test
    void theRiftglassWheelStaysOpenWhileRightIsHeldAndCommitsOnRelease() {
        Session game = new Session(world, true);
        // The press is held through both tick lines, so the wheel screen must be open and the
        // action bar must not yet show a chosen mode.
        String out = game.run("give wrathofpaimon:ashen_signet", "press right", "tick 7", "tick 20", "screen");
        assertTrue(out.contains("[screen] Riftglass (RiftglassWheelScreen)"), out);
        assertFalse(out.contains("[actionbar] Riftglass"), out);
        out = game.run("click Swap", "release right", "tick 1");
        assertTrue(out.contains("[actionbar] Riftglass • Swap"), out);
    }

    @Test
    void holdingLeftWhileRidingTheMothFiresItsBeamUntilLetGo() {
        Session game = new Session(world, true);
        // Gives the familiar, then makes one short right-click and faces yaw 0, pitch 0 before
        // holding left.
        game.run("/wopfamiliar give Player finished", "tick 1", "press right", "release right", "tick 1", "look 0 0");
        String out = game.run("press left", "tick 20");
        assertTrue(out.contains("[sound] wrathofpaimon:finish.beam"), out);
        // Splitting with limit -1 yields one more piece than there are matches, so more than five
        // pieces means at least five beam-effect payloads over the 20 held ticks.
        assertTrue(out.split("\\[payload] wrathofpaimon:familiar__beam_fx", -1).length > 5, out);
        out = game.run("release left", "tick 5");
        assertTrue(out.contains("[payload] wrathofpaimon:familiar__rider_attack"), out);
        assertFalse(out.contains("[sound] wrathofpaimon:finish.beam"), out);
    }
}
