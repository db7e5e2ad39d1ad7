/*
 * Keeps a player alive when they would die in a friendly spar with Paimon. On a server player's
 * death, it finds Paimon entities near the player that report sparring with them and takes the
 * nearest. It then cancels the death, sets health to 1 and ends that spar with
 * finishFriendlySpar(false).
 */
package com.github.prinevo.wrathofpaimon.paimon.frienddialogue;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.Comparator;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.GAME)
public final class PaimonFriendlySparEvents {
    private PaimonFriendlySparEvents() {
    }

    @SubscribeEvent
    public static void preventPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Inflating by 96 searches a box reaching 96 blocks out on each axis, not a sphere.
        PaimonEntity boss = player.level().getEntitiesOfClass(
                PaimonEntity.class,
                player.getBoundingBox().inflate(96.0D),
                paimon -> paimon.isSparringWith(player)
        ).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (boss == null) return;
        event.setCanceled(true);
        player.setHealth(1.0F);
        boss.finishFriendlySpar(false);
    }
}
