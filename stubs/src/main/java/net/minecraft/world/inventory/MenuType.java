// Stand-in for the game menu type (skeleton; its owner fills it).
package net.minecraft.world.inventory;

public class MenuType<T> {
}
