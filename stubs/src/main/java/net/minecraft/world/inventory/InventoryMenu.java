// Stand-in for the player's own inventory menu (container id 0): one slot per inventory slot; it is what
// `containerMenu` holds while no other menu is open.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /** Slots 0-8 are the hotbar, 9-35 the main inventory, then the offhand. */
    private static final int HOTBAR = 9;
    private static final int MAIN_END = 36;

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            int x = slot < MAIN_END ? 8 + slot % 9 * 18 : 77;
            int y = slot < HOTBAR ? 142 : slot < MAIN_END ? 84 + (slot / 9 - 1) * 18 : 62;
            addSlot(new Slot(inventory, slot, x, y));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Hotbar to main inventory and back; the offhand empties into the main inventory, then the hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < HOTBAR ? moveItemStackTo(stack, HOTBAR, MAIN_END, false)
            : index < MAIN_END ? moveItemStackTo(stack, 0, HOTBAR, false)
            : moveItemStackTo(stack, HOTBAR, MAIN_END, false) || moveItemStackTo(stack, 0, HOTBAR, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return before;
    }
}
