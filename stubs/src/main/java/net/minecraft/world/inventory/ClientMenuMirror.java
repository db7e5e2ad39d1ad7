// Stand-in for the menu packets of the game's connection: a server-side menu's changes are applied to the client
// player's copy of the same menu (same container id); data values travel as 16-bit numbers, as on the wire.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ClientMenuMirror implements ContainerSynchronizer {
    private final Supplier<? extends Player> client;

    public ClientMenuMirror(Supplier<? extends Player> client) {
        this.client = client;
    }

    @Override
    public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
        toCopyOf(menu, copy -> {
            copy.initializeContents(menu.getStateId(), items, carried);
            for (int i = 0; i < data.length; i++) {
                copy.setData(i, (short) data[i]);
            }
        });
    }

    @Override
    public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
        toCopyOf(menu, copy -> copy.setItem(slot, menu.getStateId(), stack));
    }

    @Override
    public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
        toCopyOf(menu, copy -> copy.setCarried(stack.copy()));
    }

    @Override
    public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
        toCopyOf(menu, copy -> copy.setData(id, (short) value));
    }

    /** Only while the client still has this menu open; a stale change is dropped, as the client would. */
    private void toCopyOf(AbstractContainerMenu menu, Consumer<AbstractContainerMenu> change) {
        @Nullable Player player = client.get();
        if (player != null && player.containerMenu != menu && player.containerMenu.containerId == menu.containerId) {
            change.accept(player.containerMenu);
        }
    }
}
