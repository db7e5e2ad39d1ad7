// Stand-in for the game's key binding: a named key that is held or not; the launcher presses and lifts it.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    @Override
    public String toString() {
        return name + (down ? " (down)" : "");
    }
}
