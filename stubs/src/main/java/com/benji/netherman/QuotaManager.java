// Stand-in for the optional mod's quota keeper (written from CultBridge's reflective call): a cultist's new quota.
package com.benji.netherman;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class QuotaManager {
    private QuotaManager() {
    }

    /** A fresh quota in the player's persistent data: how many cult kills are owed, none made yet. */
    public static void generateNewQuota(Player player) {
        CompoundTag data = player.getPersistentData();
        data.putInt("QuotaTarget", 5 + player.getRandom().nextInt(6));
        data.putInt("QuotaProgress", 0);
    }
}
