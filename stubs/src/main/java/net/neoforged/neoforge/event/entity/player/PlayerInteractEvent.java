// Stand-in for NeoForge's player interaction events (written from the mod's calls).
package net.neoforged.neoforge.event.entity.player;

import net.neoforged.bus.api.ICancellableEvent;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** The stack in the hand used, read from the player when asked. */
    public ItemStack getItemStack() {
        return getEntity().getItemInHand(hand);
    }

    /** Posted when a player right-clicks with an item, before the item's own use. */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }
}
