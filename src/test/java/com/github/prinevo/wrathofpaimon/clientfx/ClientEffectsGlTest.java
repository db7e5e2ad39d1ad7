/*
 * Renders the boss fight with a real GL context and checks the frames. Each test starts a Session
 * with GL on, summons the boss and steers the fight with debug commands. It then reads back
 * screenshots written as PNGs into the temp directory and counts coloured pixels. It also checks
 * the status line that /paimonvfx prints, with its counts of casts and surfaces. The summon line
 * and the camera-shake helpers come from the non-GL client tests.
 */
package com.github.prinevo.wrathofpaimon.clientfx;

import static com.github.prinevo.wrathofpaimon.clientfx.ClientEffectsTest.SUMMON;
import static com.github.prinevo.wrathofpaimon.clientfx.ClientEffectsTest.shaken;
import static com.github.prinevo.wrathofpaimon.clientfx.ClientEffectsTest.views;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy.PaimonEntropyDriver;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

/** The client's effects drawn on a real GL context (the launcher's --gl; .ci/run runs these under Xvfb). */
class ClientEffectsGlTest {
    /**
     * Captures the casts and surfaces counts. It matches only when realm is false and no error is
     * reported; the frame count may be anything.
     */
    private static final Pattern DRAWN = Pattern.compile("\\[chat] Paimon Entropy: casts=(\\d+), surfaces=(\\d+), worldFrames=\\d+, realm=false, error=none\n");

    @TempDir
    Path world;

    /** The status line's surfaces, after checking it reports the casts and no error. */
    private static int surfaces(Session game, int casts) {
        // Fails when the line is missing, reports an error or shows a different number of casts;
        // otherwise returns the surface count.
        String out = game.run("/paimonvfx status");
        Matcher status = DRAWN.matcher(out);
        assertTrue(status.find() && Integer.parseInt(status.group(1)) == casts, "status: " + out);
        return Integer.parseInt(status.group(2));
    }

    private BufferedImage shot(Session game, String name) throws IOException {
        // The launcher confirms each shot with its path and a size of 854 x 480 before the file is
        // read back.
        assertTrue(game.run("shot " + world.resolve(name)).contains("[shot] " + world.resolve(name) + " 854x480"));
        return ImageIO.read(world.resolve(name).toFile());
    }

    /** Pixels of the effects' crimson: red well above green and blue. */
    private static int red(BufferedImage image) {
        // A pixel counts when its red beats the larger of green and blue by more than 40. For
        // example, 0xC83020 gives 200 - 48 = 152 and counts, while grey 0x808080 gives 0 and does
        // not.
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                count += (rgb >> 16 & 255) - Math.max(rgb >> 8 & 255, rgb & 255) > 40 ? 1 : 0;
            }
        }
        return count;
    }

    private static int brightness(BufferedImage image, int row) {
        // Takes the mean of red plus green plus blue over one row, so the result is 0 to 765;
        // integer division drops the remainder.
        int sum = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            int rgb = image.getRGB(x, row);
            sum += (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
        }
        return sum / image.getWidth();
    }

    private static PaimonEntity boss(Session game) {
        // Takes the first entity id printed next to the boss's type in the entity list and looks
        // it up on the server, so the boss must exist.
        Matcher id = Pattern.compile("#(\\d+) wrathofpaimon:paimon").matcher(game.run("entities"));
        assertTrue(id.find());
        return (PaimonEntity) game.game.server().overworld().getEntity(Integer.parseInt(id.group(1)));
    }

    /** Turns the player to face the boss. */
    private static void lookAtBoss(Session game) {
        PaimonEntity boss = boss(game);
        var player = game.game.client().player;
        // Minecraft's yaw is 0 facing +z and -90 facing +x. atan2 of the player's x minus the
        // boss's x, against the boss's z minus the player's z, gives that angle: a boss due east
        // gives atan2(-dx, 0) = -90. A pitch of 0 keeps the view level.
        game.run("look " + Math.toDegrees(Math.atan2(player.getX() - boss.getX(), boss.getZ() - player.getZ())) + " 0");
    }

    @Test
    void attackCastsAreDrawnOverTheWorldUnderTheHudFrame() throws IOException {
        // The second argument starts the session with a GL context, and the "[gl] " log line shows
        // that one was made.
        Session game = new Session(world, true);
        assertTrue(game.run(SUMMON, "tick 40").contains("[gl] "));
        BufferedImage before = shot(game, "before.png");
        // The bottom centre pixel (427 is half of 854) must be grey: red and blue within 24 of
        // each other and blue above 60.
        int ground = before.getRGB(427, 470);
        assertTrue(Math.abs((ground >> 16 & 255) - (ground & 255)) < 24 && (ground & 255) > 60, "grey ground " + Integer.toHexString(ground));
        // Row 1 must average more than 60 darker than row 8, which is the dark top bar of the HUD
        // frame.
        assertTrue(brightness(before, 1) + 60 < brightness(before, 8), "the HUD frame's top bar");
        game.run("/paimon_debug attack royal_cleave_chain", "tick 12");
        assertTrue(surfaces(game, 1) > 0);
        // The cast must add more than 1000 crimson pixels over the frame before it.
        assertTrue(red(shot(game, "cast.png")) > red(before) + 1000, "the cast's crimson");
    }

    @Test
    void revivalDrawsItsSceneAndShakesTheCameraOnItsBeats() throws IOException {
        Session game = new Session(world, true);
        game.run(SUMMON, "tick 40", "/paimon_debug mercy", "tick 1", "/tp 0 64 45");
        // After mercy the player teleports away. Ticking until the second-phase intro music plays
        // shows that the boss revives, and the test fails after 80 ticks without it.
        for (int ticks = 0; !game.run("tick 1").contains("[sound] wrathofpaimon:music.phase_two_intro"); ticks++) {
            assertTrue(ticks < 80, "left to die, it revives");
        }
        game.run("/tp 0 64 20", "tick 40");
        lookAtBoss(game);
        assertTrue(shaken(views(game, "tick 1", 20)), "the beat at 52");
        // The scene draws surfaces of its own with no attack cast in play.
        assertTrue(surfaces(game, 0) > 0);
        assertTrue(red(shot(game, "revival.png")) > 3000);
    }

    @Test
    void deathCutsceneDrawsItsSceneAndShakesTheCameraOnItsBeats() throws IOException {
        Session game = new Session(world, true);
        game.run(SUMMON, "tick 40", "/paimon_debug phase 2", "tick 1");
        lookAtBoss(game);
        // Baseline crimson in an ordinary second-phase frame, compared against the cutscene below.
        int fight = red(shot(game, "fight.png"));
        // The flag and half a point of health set up the boss so that one player attack is the
        // lethal blow.
        boss(game).getPersistentData().putBoolean("WopFallenSnapUsed", true);
        boss(game).setHealth(0.5F);
        game.run("attack " + boss(game).getId(), "tick 1");
        assertTrue(boss(game).deathCutscene(), "the lethal blow starts the cutscene");
        game.run("tick 40");
        assertTrue(shaken(views(game, "tick 1", 20)), "the beat at 48");
        assertTrue(surfaces(game, 0) > 0);
        assertTrue(red(shot(game, "death.png")) > fight + 500);
    }

    @Test
    void reloadRebuildsTheGlObjectsOnTheNextFrame() {
        Session game = new Session(world, true);
        game.run(SUMMON, "tick 40");
        assertTrue(surfaces(game, 0) > 0);
        try {
            // A static hook that replaces shader file reads. This one throws for every path, so
            // the reload must fail and report it. The finally block clears the hook so that later
            // tests read the real files.
            PaimonEntropyDriver.testResources = path -> {
                throw new IOException("unreadable " + path);
            };
            // The reload is deferred to the next world frame, so the error only shows after a
            // tick.
            assertTrue(game.run("/paimonvfx reload").contains("[chat] Paimon shaders will reload on the next world frame.\n"));
            assertTrue(game.run("tick 1", "/paimonvfx status").contains("error=java.io.IOException: unreadable attack.vert\n"));
        } finally {
            PaimonEntropyDriver.testResources = null;
        }
        // With the hook cleared, reloading resources lets the next frame rebuild the GL objects
        // and draw again.
        game.game.client().reloadResources();
        game.run("tick 1");
        assertTrue(surfaces(game, 0) > 0);
    }
}
