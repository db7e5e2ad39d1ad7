/*
 * Lowers fall damage after a sprint charge. tick counts ground-sprinting calls in m.count up to 40
 * and sets a deadline in m.at, and hurt spends the charge on one fall before that deadline.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affix;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixEvents;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixHurtEvent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class Grounded implements Affix {
	public Category category() {return Category.MOBILITY;}
	public int weight() {return 100;}
	public String id() {return "grounded";}
	public String name() {return "Surefoot";}
	public String description() {return "Sprint on solid ground for 2 seconds to charge. Your next fall within 5 seconds deals less damage.";}
	public double basePower() {return 0.20D;}
	public boolean accepts(ItemStack stack) {return Affixes.armorSlots(stack, EquipmentSlot.LEGS, EquipmentSlot.FEET);}

	public void tick(ServerPlayer p, AffixData r, AffixEvents.Memory m) {
		if (p.isSprinting() && p.onGround()) {
			m.count = Math.min(40, m.count + 1);
			// While the charge is full, the deadline moves to now + 100 on every call, so the
			// window runs from when sprinting stops; the count is kept until the deadline has
			// passed.
			if (m.count == 40) m.at = AffixEvents.now(p) + 100L;
		} else if (AffixEvents.now(p) > m.at) m.count = 0;
	}

	public void hurt(ServerPlayer p, AffixData r, AffixEvents.Memory m, AffixHurtEvent e) {
		if (e.getSource().is(DamageTypes.FALL) && m.count >= 40 && AffixEvents.now(p) <= m.at) {
			// The reduction is power capped at 0.65; at 0.20 a 10-damage fall becomes 8. Zeroing
			// count and m.at means one charge covers only one fall.
			e.setAmount(e.getAmount() * (1F - (float) Math.min(0.65D, r.power())));
			m.count = 0;
			m.at = 0L;
		}
	}

	public String stat(double power) {
		return String.format(Locale.ROOT, "Charged landing reduction: %.0f%%", Math.min(0.65D, power) * 100.0D);
	}
}
