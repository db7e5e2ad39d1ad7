// Stand-in for the game's container menu: slots over containers plus synced ints. On the server, every change
// since the last broadcast goes through the synchronizer to the client's copy; clicks move stacks between the
// slots and the stack the player carries on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** The slot id of a click outside the menu. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    /** What the other side was last sent, per slot and per data slot. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable
    private ContainerSynchronizer synchronizer;
    /** A drag in progress: its mode (0 spreads evenly, 1 puts one in each slot) and the slots it crossed. */
    private int dragMode = -1;
    private final Set<Slot> dragSlots = new LinkedHashSet<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("This menu has no menu type");
        }
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    /** Shift-click on a slot: moves its stack elsewhere and returns what was there, or EMPTY if nothing moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteData.add(0);
        return dataSlot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public int getStateId() {
        return stateId;
    }

    // Syncing (server side).

    /** Set when the menu opens on the server; sends everything once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
        }
        remoteCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            remoteData.set(i, data[i]);
        }
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, List.copyOf(remoteSlots), remoteCarried, data);
        }
    }

    /** Sends each slot, the carried stack and each data slot that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), now)) {
                remoteSlots.set(i, now.copy());
                stateId++;
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, remoteSlots.get(i));
                }
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) {
                synchronizer.sendCarriedChange(this, remoteCarried);
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (value != remoteData.get(i)) {
                remoteData.set(i, value);
                if (synchronizer != null) {
                    synchronizer.sendDataChange(this, i, value);
                }
            }
        }
    }

    // Applying what the server sent (client side).

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) {
            slots.get(i).set(items.get(i).copy());
        }
        this.carried = carried.copy();
        this.stateId = stateId;
    }

    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack.copy());
        this.stateId = stateId;
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    // Closing.

    /** The menu closes: a stack still on the cursor goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.level().isClientSide()) {
            giveBack(player, carried);
        }
        carried = ItemStack.EMPTY;
    }

    /** Hands everything in the container back to the player. */
    protected void clearContainer(Player player, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            container.setItem(slot, ItemStack.EMPTY);
            giveBack(player, stack);
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // What does not fit in the inventory, or everything when the player is gone, is dropped.
        if (!player.isAlive() || !player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    // Clicks.

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /**
     * A click on a slot (or SLOT_CLICKED_OUTSIDE). PICKUP: button 0 takes or puts the whole stack, 1 half of it
     * or one item; QUICK_MOVE: shift-click; SWAP: with hotbar slot `button`; THROW: button 0 one item, 1 the
     * stack; CLONE: a full stack on the cursor in creative; PICKUP_ALL: gathers the carried item from every slot;
     * QUICK_CRAFT: a drag, `button & 3` its step (0 start, 1 over a slot, 2 end) and `button >> 2` its mode.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (type != ClickType.QUICK_CRAFT) {
            dragMode = -1;
            dragSlots.clear();
        }
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && !carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (type == ClickType.QUICK_CRAFT) {
            drag(slotId, button, player);
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        switch (type) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (slot.mayPickup(player)) {
                    ItemStack moved = quickMoveStack(player, slotId);
                    while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                        moved = quickMoveStack(player, slotId);
                    }
                }
            }
            case SWAP -> swap(slot, button, player);
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
                    ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                    slot.onTake(player, thrown);
                    player.drop(thrown, true);
                }
            }
            case CLONE -> {
                if (player.getAbilities().instabuild && carried.isEmpty() && slot.hasItem()) {
                    carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
                }
            }
            case PICKUP_ALL -> pickupAll(slot, player);
            default -> {
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack held = slot.getItem();
        if (carried.isEmpty()) {
            if (held.isEmpty() || !slot.mayPickup(player)) {
                return;
            }
            ItemStack taken = slot.remove(button == 0 ? held.getCount() : (held.getCount() + 1) / 2);
            carried = taken;
            slot.onTake(player, taken);
        } else if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried)) {
            if (slot.mayPlace(carried)) {
                putInto(slot, carried, button == 0 ? carried.getCount() : 1);
            } else if (!held.isEmpty() && slot.mayPickup(player)) {
                // A slot that only gives out tops up the carried stack instead.
                int moved = Math.min(held.getCount(), carried.getMaxStackSize() - carried.getCount());
                if (moved > 0) {
                    ItemStack taken = slot.remove(moved);
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack toSlot = carried;
            carried = held;
            slot.set(toSlot);
            slot.onTake(player, held);
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves up to amount from stack into the slot, as far as the slot's limit allows. */
    private static void putInto(Slot slot, ItemStack stack, int amount) {
        ItemStack held = slot.getItem();
        int moved = Math.min(Math.min(amount, stack.getCount()), slot.getMaxStackSize(stack) - held.getCount());
        if (moved <= 0) {
            return;
        }
        if (held.isEmpty()) {
            slot.set(stack.split(moved));
        } else {
            held.grow(moved);
            stack.shrink(moved);
            slot.setChanged();
        }
    }

    private void swap(Slot slot, int hotbarSlot, Player player) {
        // The hotbar is the inventory's first nine slots.
        if (hotbarSlot < 0 || hotbarSlot >= 9) {
            return;
        }
        Inventory inventory = player.getInventory();
        ItemStack fromHotbar = inventory.getItem(hotbarSlot);
        ItemStack fromSlot = slot.getItem();
        if (!fromSlot.isEmpty() && !slot.mayPickup(player)
                || !fromHotbar.isEmpty() && (!slot.mayPlace(fromHotbar) || fromHotbar.getCount() > slot.getMaxStackSize(fromHotbar))) {
            return;
        }
        inventory.setItem(hotbarSlot, fromSlot.isEmpty() ? ItemStack.EMPTY : fromSlot);
        slot.set(fromHotbar.isEmpty() ? ItemStack.EMPTY : fromHotbar);
        if (!fromSlot.isEmpty()) {
            slot.onTake(player, fromSlot);
        }
    }

    private void pickupAll(Slot clicked, Player player) {
        if (carried.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) {
            return;
        }
        // Part stacks first, full stacks only if there is still room.
        for (boolean fullStacks : new boolean[] {false, true}) {
            for (Slot slot : slots) {
                ItemStack held = slot.getItem();
                int room = carried.getMaxStackSize() - carried.getCount();
                if (room <= 0) {
                    return;
                }
                if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, carried) || !slot.mayPickup(player)
                        || !canTakeItemForPickAll(carried, slot) || fullStacks != (held.getCount() == held.getMaxStackSize())) {
                    continue;
                }
                ItemStack taken = slot.remove(Math.min(room, held.getCount()));
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        }
    }

    private void drag(int slotId, int button, Player player) {
        int step = button & 3;
        if (step == 0) {
            int mode = button >> 2;
            dragMode = carried.isEmpty() || mode > 1 ? -1 : mode;
            dragSlots.clear();
        } else if (step == 1 && dragMode >= 0 && slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            ItemStack held = slot.getItem();
            if (canDragTo(slot) && slot.mayPlace(carried) && (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried))
                    && (dragMode == 1 || carried.getCount() > dragSlots.size())) {
                dragSlots.add(slot);
            }
        } else if (step == 2 && dragMode >= 0 && !dragSlots.isEmpty()) {
            int each = dragMode == 1 ? 1 : Math.max(1, carried.getCount() / dragSlots.size());
            for (Slot slot : dragSlots) {
                if (carried.isEmpty()) {
                    break;
                }
                putInto(slot, carried, each);
            }
            if (carried.isEmpty()) {
                carried = ItemStack.EMPTY;
            }
            dragMode = -1;
            dragSlots.clear();
        } else {
            dragMode = -1;
            dragSlots.clear();
        }
    }

    /** Moves as much of stack as fits into slots start..end-1: first onto the same item, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean fromEnd) {
        int before = stack.getCount();
        for (boolean intoEmpty : new boolean[] {false, true}) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(fromEnd ? end - 1 - n : start + n);
                ItemStack held = slot.getItem();
                if (intoEmpty == held.isEmpty() && slot.mayPlace(stack)
                        && (held.isEmpty() || ItemStack.isSameItemSameComponents(held, stack))) {
                    putInto(slot, stack, stack.getCount());
                }
            }
        }
        return stack.getCount() != before;
    }
}
