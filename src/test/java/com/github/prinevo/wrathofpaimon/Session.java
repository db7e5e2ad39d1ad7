package com.github.prinevo.wrathofpaimon;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Starts the game through the launcher in a world folder and plays console lines, keeping what they print. */
public final class Session {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public final Main game;

    public Session(Path world) {
        this(world, false);
    }

    /** With gl, the client draws on the GL context (the launcher's --gl). */
    public Session(Path world, boolean gl) {
        game = new Main(world, new PrintStream(out, true, StandardCharsets.UTF_8), gl);
    }

    /** Runs the lines and returns what they printed (the start's lines come with the first call). */
    public String run(String... lines) {
        for (String line : lines) {
            game.execute(line);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return printed;
    }

    /** A new session in the world, runs the lines, and returns all it printed. */
    public static String play(Path world, String... lines) {
        return new Session(world).run(lines);
    }
}
