// Stand-in for the game's options: the key bindings and settings the mod reads.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
    public final KeyMapping keyUse = new KeyMapping("key.use");
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    public final KeyMapping keyJump = new KeyMapping("key.jump");
    public boolean hideGui;
}
