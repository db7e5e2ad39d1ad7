// Stand-in for the game's tooltip component: data an item adds to its tooltip, drawn by a client factory.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
