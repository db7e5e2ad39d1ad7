/*
 * Hooks player login so that someone saved with NaN or infinite health or absorption comes back
 * with usable values.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Repairs non-finite health or absorption values when a player logs in. */
@EventBusSubscriber(modid = "wrathofpaimon")
public final class PaimonHealthRecovery
{
    private PaimonHealthRecovery() {}

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Float.isFinite is false for NaN and both infinities. Finite values, including zero, are
        // left untouched.
        if (!Float.isFinite(player.getHealth()))
        {
            player.setHealth(1f);
            // deathTime is cleared along with health, so the restored player does not resume a
            // running death counter.
            player.deathTime = 0;
        }
        if (!Float.isFinite(player.getAbsorptionAmount()))
            player.setAbsorptionAmount(0f);
    }
}
