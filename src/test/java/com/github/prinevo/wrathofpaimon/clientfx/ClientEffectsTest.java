/*
 * Plays the boss fight through the launcher without GL and checks what the client reports as text.
 * That includes camera angles from view, HUD lines with their colours, screen text, sounds, and
 * the list of draw calls in the last frame. The summon line and the view and shake helpers here
 * are also used by the GL tests.
 */
package com.github.prinevo.wrathofpaimon.clientfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.github.prinevo.wrathofpaimon.Session;

/** The client's effects, HUD and sounds in a fight, through the launcher without GL. */
class ClientEffectsTest {
    /**
     * Puts the boss at 0 64 8; entity listings show it at the block centre, 0.5 64.0 8.5.
     */
    static final String SUMMON = "/summon wrathofpaimon:paimon 0 64 8";
    /**
     * Matches a view line whose yaw, pitch and roll are all zero; the optional minus accepts a
     * printed -0.00.
     */
    static final String STILL = "yaw -?0\\.00 pitch -?0\\.00 roll -?0\\.00";

    @TempDir
    Path world;

    /** Runs each line, then "view", and returns the view lines. */
    static List<String> views(Session game, String line, int times) {
        List<String> views = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            views.add(game.run(line, "view").lines().filter(l -> l.startsWith("[view]")).findFirst().orElseThrow());
        }
        return views;
    }

    static boolean shaken(List<String> views) {
        // True when any line has a non-zero angle; the ".*" around STILL lets the pattern sit
        // anywhere in the line.
        return views.stream().anyMatch(v -> !v.matches(".*" + STILL + ".*"));
    }

    @Test
    void withoutGlTheFightGoesOnAndStatusReportsTheGlError() {
        Session game = new Session(world);
        // Without a context the shader build fails and the status line reports it with casts=0,
        // and shots print a notice instead of a file. The forced attack still counts a cast.
        String out = game.run(SUMMON, "tick 40", "/paimonvfx status", "shot " + world.resolve("x.png"),
            "/paimon_debug attack royal_cleave_chain", "tick 12", "/paimonvfx status");
        assertTrue(out.matches("(?s).*\\[chat] Paimon Entropy: casts=0, surfaces=\\d+, worldFrames=\\d+, realm=false, error=java.lang.IllegalStateException: "
            + "Shader attack.vert \\+ attack.frag \\(vertex\\): GL made no shader object \\(no GL context is current\\)\n.*"), out);
        assertTrue(out.contains("[shot] no frame: start with --gl"), out);
        assertTrue(out.contains("[chat] Forced Royal Cleave.\n"), out);
        assertTrue(out.contains("[chat] Paimon Entropy: casts=1, surfaces="), out);
    }

    @Test
    void teleportCubeHidesTheModelWhileItsFragmentsFly() {
        Session game = new Session(world);
        game.run(SUMMON, "tick 40", "/paimon_debug attack royal_cleave_chain");
        // Ticks until the entity list no longer shows the boss at its summon spot, which must
        // happen within 20 ticks as the cleave teleports it.
        for (int ticks = 0; game.run("tick 1", "entities").contains("paimon at 0.5 64.0 8.5"); ticks++) {
            assertTrue(ticks < 20, "the cleave teleports");
        }
        // The model is still drawn on the teleport's own frame and vanishes on the next.
        assertTrue(model(game));
        game.run("tick 1");
        List<String> frame = game.game.client().lastFrame();
        assertFalse(model(game), frame.toString());
        // The frame without the model draws exactly two position_color triangle meshes.
        assertEquals(2, frame.stream().filter(d -> d.startsWith("mesh position_color triangles")).count(), "aurora and cube: " + frame);
        game.run("tick 8");
        // Eight ticks later the model is back.
        assertTrue(model(game));
    }

    static boolean model(Session game) {
        // Recognises the boss model by the prefix its draw call prints, which is followed by its
        // position.
        return game.game.client().lastFrame().stream().anyMatch(d -> d.startsWith("wrathofpaimon:geo/paimon.geo.json with wrathofpaimon:textures/entity/paimon.png at "));
    }

    @Test
    void arenaTintsTheFogFramesTheHudWithItsTitleAndImpactsShakeTheCamera() {
        Session game = new Session(world);
        // The first view comes before the summon and gives the untinted fog. The second comes
        // after 40 ticks of the fight and gives the arena's tint.
        String out = game.run("tick 1", "view", SUMMON, "tick 40", "view", "hud");
        assertTrue(out.contains("fog 0.750 0.850 1.000\n"), out);
        assertTrue(out.contains("fog 0.633 0.669 0.788\n"), out);
        assertTrue(out.contains("[hud] The Arena Descends #FFD36A\n"), out);
        game.run("/paimon_debug attack royal_cleave_chain");
        // The first 30 ticks after the forced cleave stay still, and the impact's shake comes in
        // the 26 ticks right after them.
        List<String> before = views(game, "tick 1", 30);
        assertFalse(shaken(before), before.toString());
        assertTrue(shaken(views(game, "tick 1", 26)), "the cleave's impact");
        // Sixty ticks later the HUD no longer shows the title.
        assertFalse(game.run("tick 60", "hud").contains("Arena"), "the title fades");
    }

    @Test
    void subtitlesTypeTheirLineAndCrimsonMaximumShakesDieInRed() {
        Session game = new Session(world);
        String out = game.run(SUMMON, "tick 40", "/paimon_debug attack crimson_horizon_maximum", "tick 50", "hud");
        // After 50 ticks the subtitle has typed only "Crimson H"; 60 more ticks show the whole
        // line.
        assertTrue(out.contains("[hud] Crimson H #FFFF55\n"), out);
        assertTrue(out.contains("[sound] wrathofpaimon:paimon_dialogue_voice"), out);
        out = game.run("tick 60", "hud");
        assertTrue(out.contains("[hud] Crimson Horizon Maximum! #FFFF55\n"), out);
        // The red line may print with single spaces between its letters.
        assertTrue(out.matches("(?s).*\\[hud] D ?I ?E ?! #FF3030\n.*"), out);
    }

    @Test
    void mercyScreenTypesItsTextThenShowsItsButtons() {
        Session game = new Session(world);
        String out = game.run(SUMMON, "tick 40", "/paimon_debug mercy", "tick 10", "screen");
        assertTrue(out.contains("[screen] open Paimon Cutscene"), out);
        assertTrue(out.contains("[screen] text: Fin"), out);
        // After 10 ticks only the start of the text is typed, and the buttons are not shown yet.
        assertFalse(out.contains("SPARE"), out);
        out = game.run("tick 180", "screen");
        assertTrue(out.contains("[screen] text: Finish me, or show mercy.\n"), out);
        assertTrue(out.contains("[screen] text: SPARE\n[screen] text: LEAVE TO DIE\n"), out);
    }

    @Test
    void bossMusicFollowsTheEncounterState() {
        Session game = new Session(world);
        // Each music cue must be logged on its own line as the encounter goes from phase one to
        // phase two, and then to the revival intro after mercy and leaving.
        assertTrue(game.run(SUMMON, "tick 40").contains("[sound] wrathofpaimon:music.phase_one\n"));
        assertTrue(game.run("/paimon_debug phase 2", "tick 1").contains("[sound] wrathofpaimon:music.phase_two\n"));
        String out = game.run("/paimon_debug mercy", "tick 1", "/tp 0 64 45", "tick 60");
        assertTrue(out.contains("[sound] wrathofpaimon:music.phase_two_intro\n"), out);
    }
}
