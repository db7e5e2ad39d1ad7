// Stand-in for the game's sword item (the mod only tests for the class).
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties.stacksTo(1));
    }
}
