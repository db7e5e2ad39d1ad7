// Stand-in for NeoForge's event posted when a player starts a melee attack (written from the mod's calls).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class AttackEntityEvent extends PlayerEvent {
    public AttackEntityEvent(Player player) {
        super(player);
    }
}
