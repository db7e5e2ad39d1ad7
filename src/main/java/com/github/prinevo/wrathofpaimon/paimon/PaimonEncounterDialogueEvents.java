/*
 * When a player dies and the damage source's entity is a boss in its second phase and not in its
 * death cutscene, the boss speaks the phase-two victory line; every other death is ignored.
 */
package com.github.prinevo.wrathofpaimon.paimon;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = PaimonTuning.MOD_ID)
public final class PaimonEncounterDialogueEvents {
    private PaimonEncounterDialogueEvents() {
    }

    @SubscribeEvent
    public static void livingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        if (event.getSource().getEntity() instanceof PaimonEntity boss) {
            if (boss.secondPhase() && !boss.deathCutscene()) {
                boss.say("phase_two_victory", 82);
            }
        }
    }
}
