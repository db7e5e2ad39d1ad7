/*
 * Boosts every third melee hit in a chain on one target. attack keeps the chain in Memory: the
 * last target's UUID, the time of the last hit in m.at and a hit count.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affix;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixEvents;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixHurtEvent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Cadence implements Affix {
	public Category category() {return Category.OFFENSE;}
	public int weight() {return 100;}
	public String id() {return "cadence";}
	public String name() {return "Cadence";}
	public String description() {return "Every third fully charged hit on the same target gains damage. Keep hits within 3 seconds.";}
	public double basePower() {return 0.20D;}
	public String stat(double power) {return String.format(Locale.ROOT, "Third-hit bonus: %.1f%%", power * 100.0D);}
	public boolean accepts(ItemStack stack) {return Affixes.melee(stack);}

	public void attack(ServerPlayer p, AffixData r, AffixEvents.Memory m, AffixHurtEvent e) {
		long now = AffixEvents.now(p);
		// The chain continues only on the same UUID within 60 of the previous hit, or it restarts
		// at 1; hits at 0, 40 and 90 count 1, 2, 3.
		m.count = e.getEntity().getUUID().equals(m.target) && now - m.at <= 60L ? m.count + 1 : 1;
		m.target = e.getEntity().getUUID();
		m.at = now;
		if (m.count == 3) {
			e.setAmount(e.getAmount() * (1F + (float) r.power()));
			// Resetting to 0 makes the next hit count 1; at power 0.20 a 10-damage third hit deals
			// 12.
			m.count = 0;
		}
	}
}
