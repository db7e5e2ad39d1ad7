// Stand-in for the game's sword item: the mod tests for the class; the player's hit adds its attack damage.
package net.minecraft.world.item;

public class SwordItem extends Item {
    private final float attackBonus;

    public SwordItem(Properties properties) {
        this(0, properties);
    }

    public SwordItem(float attackBonus, Properties properties) {
        super(properties.stacksTo(1));
        this.attackBonus = attackBonus;
    }

    /** Added to the wielder's attack damage while held in the main hand. */
    public float getAttackBonus() {
        return attackBonus;
    }
}
