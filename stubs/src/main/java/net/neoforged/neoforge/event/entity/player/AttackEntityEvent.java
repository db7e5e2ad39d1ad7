// Stand-in for NeoForge's event posted when a player starts a melee attack (written from the mod's calls).
package net.neoforged.neoforge.event.entity.player;

import net.neoforged.bus.api.ICancellableEvent;

import net.minecraft.world.entity.player.Player;

public class AttackEntityEvent extends PlayerEvent implements ICancellableEvent {
    public AttackEntityEvent(Player player) {
        super(player);
    }
}
