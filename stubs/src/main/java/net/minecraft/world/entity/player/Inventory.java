// Stand-in for Minecraft's player inventory: 36 slots, the first nine the hotbar, armour and the offhand; saved in the player's file.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    public int countItem(Item item) {
        int count = 0;
        for (List<ItemStack> part : List.of(items, armor, offhand)) {
            for (ItemStack stack : part) {
                if (stack.is(item)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    /** Takes over another inventory's stacks and selected slot, as a respawned player does. */
    public void replaceWith(Inventory other) {
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, other.items.get(slot).copy());
        }
        for (int slot = 0; slot < armor.size(); slot++) {
            armor.set(slot, other.armor.get(slot).copy());
        }
        offhand.set(0, other.offhand.get(0).copy());
        selected = other.selected;
    }

    public ItemStack getSelected() {
        // The game's getSelected gives ItemStack.EMPTY unless selected is 0 to 8; this has no
        // check.
        return items.get(selected);
    }

    public int getContainerSize() {
        return items.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        // Slot 36 is the offhand and armour has no index, while the game's inventory numbers 41
        // slots, armour 36 to 39 and offhand 40.
        return slot < items.size() ? items.get(slot) : offhand.get(slot - items.size());
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < items.size()) {
            items.set(slot, stack);
        } else {
            offhand.set(slot - items.size(), stack);
        }
    }

    /** Merges the stack into matching stacks, then empty slots; what fits leaves the given stack. */
    public boolean add(ItemStack stack) {
        // Returns true only when all fits; the game's returns true once any part moves.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
                ItemStack held = items.get(slot);
                if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                    int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                    held.grow(moved);
                    stack.shrink(moved);
                } else if (pass == 1 && held.isEmpty()) {
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                    ItemStack part = stack.copy();
                    part.setCount(moved);
                    items.set(slot, part);
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }

    /** The player file's form: each stack with its slot (main 0-35, armour 100-103, offhand -106). */
    public ListTag save(ListTag list) {
        for (int slot = 0; slot < items.size(); slot++) {
            save(list, items.get(slot), slot);
        }
        for (int slot = 0; slot < armor.size(); slot++) {
            save(list, armor.get(slot), 100 + slot);
        }
        save(list, offhand.get(0), -106);
        return list;
    }

    private static void save(ListTag list, ItemStack stack, int slot) {
        if (!stack.isEmpty()) {
            CompoundTag tag = (CompoundTag) stack.save(HolderLookup.Provider.EMPTY);
            tag.putInt("Slot", slot);
            list.add(tag);
        }
    }

    public void load(ListTag list) {
        // Unlisted slots keep their stacks, unlike the game's load, which empties every slot
        // first.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getInt("Slot");
            ItemStack stack = ItemStack.parseOptional(HolderLookup.Provider.EMPTY, tag);
            if (slot >= 0 && slot < items.size()) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < 104) {
                armor.set(slot - 100, stack);
            } else if (slot == -106) {
                offhand.set(0, stack);
            }
        }
    }
}
