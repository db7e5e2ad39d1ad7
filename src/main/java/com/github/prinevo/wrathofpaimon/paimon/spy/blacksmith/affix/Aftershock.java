/*
 * Schedules one delayed follow-up hit for melee weapons. attack stores the target's UUID, the echo
 * damage, the fire time and a cooldown in Memory, and tick later resolves the echo. A non-null
 * m.target marks an echo as pending, so attack queues nothing more until tick clears it.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.affix;

import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affix;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixEvents;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixHurtEvent;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class Aftershock implements Affix {
	public Category category() {return Category.OFFENSE;}
	public int weight() {return 65;}
	public String id() {return "aftershock";}
	public String name() {return "Echo Strike";}
	public String description() {return "Fully charged melee hits echo once after 0.7 seconds. Target must stay within 8 blocks. 4-second cooldown.";}
	public double basePower() {return 0.18D;}
	public String stat(double power) {return String.format(Locale.ROOT, "Echo damage: %.1f%%", power * 100.0D);}
	public boolean accepts(ItemStack stack) {return Affixes.melee(stack);}

	public void attack(ServerPlayer p, AffixData r, AffixEvents.Memory m, AffixHurtEvent e) {
		long now = AffixEvents.now(p);
		if (now >= m.ready && m.target == null) {
			m.target = e.getEntity().getUUID();
			// Echo damage is the hit scaled by power and capped at 12: a 20-damage hit at power
			// 0.18 stores 3.6, while 80 damage would give 14.4 and is clamped to 12.
			m.amount = Math.min(12F, e.getAmount() * (float) r.power());
			m.at = now + 14L;
			m.ready = now + 80L;
		}
	}

	public void tick(ServerPlayer p, AffixData r, AffixEvents.Memory m) {
		if (m.target == null || AffixEvents.now(p) < m.at) return;
		Entity target = p.serverLevel().getEntity(m.target);
		// Clearing before the checks means the echo is dropped for good if the target is gone or
		// dead, is beyond 8 blocks (64 is 8 squared), or is out of sight.
		m.target = null;
		if (target instanceof LivingEntity living && living.isAlive() && p.distanceToSqr(living) <= 64.0D && p.hasLineOfSight(living)) {
			AffixEvents.echo(p, living, m.amount);
		}
	}
}
