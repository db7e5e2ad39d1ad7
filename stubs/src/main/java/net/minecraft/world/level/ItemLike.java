// Stand-in for Minecraft's "has an item" interface of items and blocks.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
