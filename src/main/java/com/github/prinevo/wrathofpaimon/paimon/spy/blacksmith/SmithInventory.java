/*
 * Simulates one inventory transaction on copied stacks, taking the payment first and then fitting
 * the rewards. It returns the resulting list, or empty when the payment cannot be covered or the
 * rewards do not fit. The caller's list is left as it was.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public final class SmithInventory {
    private SmithInventory() {
    }

    public static Optional<List<ItemStack>> exchange(List<ItemStack> inventory, List<ItemStack> payment, List<ItemStack> rewards) {
        List<ItemStack> next = new ArrayList<>();
        inventory.forEach(s -> next.add(s.copy()));
        for (ItemStack cost : payment) {
            int remaining = cost.getCount();
            // Payment is taken from matching slots in list order until the cost is covered. Slots
            // emptied here can later receive rewards.
            for (ItemStack slot : next)
                if (ItemStack.isSameItemSameComponents(slot, cost)) {
                    int taken = Math.min(remaining, slot.getCount());
                    slot.shrink(taken);
                    remaining -= taken;
                }
            if (remaining > 0) return Optional.empty();
        }
        for (ItemStack reward : rewards) {
            int remaining = reward.getCount();
            for (ItemStack slot : next)
                if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, reward)) {
                    // Tops up existing matching stacks to the smaller of 64 and the stack limit. A
                    // stack of 60 with a limit of 64 takes 4 of a 10-item reward, leaving 6 to
                    // place.
                    int added = Math.min(remaining, Math.max(0, Math.min(64, slot.getMaxStackSize()) - slot.getCount()));
                    slot.grow(added);
                    remaining -= added;
                }
            // Whatever is left goes into empty slots, one capped stack per slot.
            for (int i = 0; i < next.size() && remaining > 0; i++)
                if (next.get(i).isEmpty()) {
                    int added = Math.min(remaining, Math.min(64, reward.getMaxStackSize()));
                    var stack = reward.copy();
                    stack.setCount(added);
                    next.set(i, stack);
                    remaining -= added;
                }
            // The list keeps its size, so on success the indexes still line up with the inventory
            // it came from.
            if (remaining > 0) return Optional.empty();
        }
        return Optional.of(next);
    }
}
