package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.finish.FinishMobAudio;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookCombat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** One incoming hit on a living entity; the amount set here is the damage that is applied. */
@EventBusSubscriber(modid = "wrathofpaimon")
public final class AffixHurtEvent {
    private final LivingIncomingDamageEvent event;

    private AffixHurtEvent(LivingIncomingDamageEvent event) { this.event = event; }

    public LivingEntity getEntity() { return event.getEntity(); }
    public DamageSource getSource() { return event.getSource(); }
    public float getAmount() { return event.getAmount(); }
    public void setAmount(float amount) { event.setAmount(amount); }

    /** Affixes, then the book armour rule, then the hurt sounds, which hear the final amount. */
    @SubscribeEvent public static void dispatch(LivingIncomingDamageEvent e) {
        if (e.getEntity().level().isClientSide) return;
        AffixHurtEvent hit = new AffixHurtEvent(e);
        AffixEvents.hurt(hit);
        CursedBookCombat.partialArmor(hit);
        FinishMobAudio.hurt(hit);
    }
}
