// Stand-in for the game's in-game GUI: what it would show is printed, one line each.
package net.minecraft.client.gui;

import java.io.PrintStream;

import net.minecraft.network.chat.Component;

public class Gui {
    private final PrintStream out;

    public Gui(PrintStream out) {
        this.out = out;
    }

    /** Prints one line: "[kind] text", e.g. "[chat] Hello". */
    public void show(String kind, Component message) {
        print("[" + kind + "] " + message.getString());
    }

    public void print(String line) {
        out.println(line);
        out.flush();
    }
}
