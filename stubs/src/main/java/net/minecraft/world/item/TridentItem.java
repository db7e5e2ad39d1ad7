// Stand-in for the game's trident item (the mod only tests for the class).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties.stacksTo(1));
    }
}
