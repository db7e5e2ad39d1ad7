/*
 * Marks a distant projectile shooter and softens its next shot. hurt skips hits that are not
 * projectiles or have no living source. m.target holds the marked UUID, m.at the end of the mark
 * and m.ready the cooldown.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affix;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixEvents;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixHurtEvent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class Watchful implements Affix {
	public Category category() {return Category.PERCEPTION;}
	public int weight() {return 80;}
	public String id() {return "watchful";}
	public String name() {return "Sightline";}
	public String description() {return "A projectile hit from 12+ blocks marks its shooter for 4 seconds. Their next projectile during the mark deals less damage. 4-second cooldown.";}
	public double basePower() {return 0.15D;}
	public boolean accepts(ItemStack stack) {return Affixes.armorSlots(stack, EquipmentSlot.HEAD, EquipmentSlot.CHEST);}

	public void hurt(ServerPlayer p, AffixData r, AffixEvents.Memory m, AffixHurtEvent e) {
		if (!e.getSource().is(DamageTypeTags.IS_PROJECTILE) || !(e.getSource().getEntity() instanceof LivingEntity attacker)) return;
		long now = AffixEvents.now(p);
		if (attacker.getUUID().equals(m.target) && now < m.at) {
			// The reduction is power capped at 0.50; at 0.15 a 6-damage arrow deals 5.1. Clearing
			// the mark and starting the 80 cooldown means each mark reduces only one shot.
			e.setAmount(e.getAmount() * (1F - (float) Math.min(0.50D, r.power())));
			m.target = null;
			m.at = 0L;
			m.ready = now + 80L;
		} else if (now >= m.ready && p.distanceToSqr(attacker) >= 144.0D) {
			// A mark needs the cooldown to be over and a distance of at least 12 blocks (144 is 12
			// squared); a new distant shooter replaces any active mark.
			m.target = attacker.getUUID();
			m.at = now + 80L;
			// The glow lasts 80, the same length as the mark in m.at.
			attacker.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0));
		}
	}

	public String stat(double power) {
		return String.format(Locale.ROOT, "Follow-up arrow reduction: %.0f%%", Math.min(0.50D, power) * 100.0D);
	}
}
