// Stand-in for the game's armour item: the equipment slot it is worn in, the armour points it gives; right-click wears it.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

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

    /** Puts the piece on, swapping it with the one worn in its slot. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(slot);
        player.setItemSlot(slot, held.copy());
        return InteractionResultHolder.success(worn.isEmpty() ? ItemStack.EMPTY : worn.copy());
    }
}
