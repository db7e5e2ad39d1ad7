// Stand-in for the game's item cooldowns of a player: items that can't be used until a tick count runs out.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return ends.getOrDefault(item, 0) > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        ends.put(item, tickCount + ticks);
    }

    public void tick() {
        tickCount++;
        ends.values().removeIf(end -> end <= tickCount);
    }
}
