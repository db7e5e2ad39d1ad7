/*
 * Reduces the first hit from a living attacker once 120 of AffixEvents.now have passed since
 * m.lastHurt, the quiet spell the description gives as 6 seconds.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affix;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixEvents;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixHurtEvent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class Brace implements Affix {
	public Category category() {return Category.DEFENSE;}
	public int weight() {return 110;}
	public String id() {return "brace";}
	public String name() {return "Brace";}
	public String description() {return "Go 6 seconds without damage. The next hit against you is reduced.";}
	public double basePower() {return 0.12D;}
	public boolean accepts(ItemStack stack) {return Affixes.armorSlots(stack, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS);}

	public void hurt(ServerPlayer p, AffixData r, AffixEvents.Memory m, AffixHurtEvent e) {
		if (e.getSource().getEntity() instanceof LivingEntity && AffixEvents.now(p) - m.lastHurt >= 120L) {
			// Power is capped at 0.45, so the reduction never exceeds 45%; at the base 0.12 a
			// 10-damage hit becomes 8.8.
			e.setAmount(e.getAmount() * (1F - (float) Math.min(0.45D, r.power())));
		}
	}

	public String stat(double power) {
		// Applies the same 0.45 cap as hurt, so the shown percentage matches the reduction
		// actually applied.
		return String.format(Locale.ROOT, "Opening damage reduction: %.0f%%", Math.min(0.45D, power) * 100.0D);
	}
}
