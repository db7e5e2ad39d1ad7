/*
 * Turns a shield block into a bonus on a later melee hit. block opens a window ending 60 after now
 * in m.at, and attack spends it and sets an 80 cooldown in m.ready, matching the described 3 and 4
 * seconds.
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
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

public final class Riposte implements Affix {
	public Category category() {return Category.RETALIATION;}
	public int weight() {return 85;}
	public String id() {return "riposte";}
	public String name() {return "Riposte";}
	public String description() {return "Block with a shield. Your next fully charged melee hit within 3 seconds deals bonus damage. 4-second cooldown.";}
	public double basePower() {return 0.25D;}
	public String stat(double power) {return String.format(Locale.ROOT, "Counterattack bonus: %.1f%%", power * 100.0D);}
	public boolean accepts(ItemStack stack) {return Affixes.melee(stack);}

	public void block(ServerPlayer p, AffixData r, AffixEvents.Memory m, LivingShieldBlockEvent e) {
		// Blocks during the cooldown open nothing, and each block after it restarts the window.
		if (AffixEvents.now(p) >= m.ready) m.at = AffixEvents.now(p) + 60L;
	}

	public void attack(ServerPlayer p, AffixData r, AffixEvents.Memory m, AffixHurtEvent e) {
		long now = AffixEvents.now(p);
		// The first hit inside the open window gets the bonus; at power 0.25 an 8-damage hit
		// becomes 10. Clearing m.at stops a second hit from using the same block.
		if (m.at > now && now >= m.ready) {
			e.setAmount(e.getAmount() * (1F + (float) r.power()));
			m.at = 0L;
			m.ready = now + 80L;
		}
	}
}
