// Stand-in for the game's axe item (the mod only tests for the class).
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties.stacksTo(1));
    }
}
