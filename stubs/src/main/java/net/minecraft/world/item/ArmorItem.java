// Stand-in for the game's armour item: the equipment slot it is worn in and the armour points it gives.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final int defense;

    public ArmorItem(EquipmentSlot slot, int defense, Properties properties) {
        super(properties.stacksTo(1));
        this.slot = slot;
        this.defense = defense;
    }

    public EquipmentSlot getEquipmentSlot() {
        return slot;
    }

    public int getDefense() {
        return defense;
    }
}
