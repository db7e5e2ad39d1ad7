/*
 * Heals once after a quiet spell that follows damage. hurt sets a heal time 120 after now in m.at,
 * and tick fires it once that time has come and 120 have also passed since m.lastHurt.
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

public final class SecondWind implements Affix {
	public Category category() {return Category.SUSTAIN;}
	public int weight() {return 90;}
	public String id() {return "second_wind";}
	public String name() {return "Second Breath";}
	public String description() {return "After you take damage, avoid another hit for 6 seconds to heal.";}
	public double basePower() {return 0.18D;}
	public boolean accepts(ItemStack stack) {return Affixes.armorSlots(stack, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);}

	public void hurt(ServerPlayer p, AffixData r, AffixEvents.Memory m, AffixHurtEvent e) {
		// Each hit from a living source pushes the heal time back, so steady hits keep delaying
		// the heal.
		if (e.getSource().getEntity() instanceof LivingEntity) m.at = AffixEvents.now(p) + 120L;
	}

	public void tick(ServerPlayer p, AffixData r, AffixEvents.Memory m) {
		if (m.at > 0L && AffixEvents.now(p) >= m.at && AffixEvents.now(p) - m.lastHurt >= 120L) {
			m.at = 0L;
			// m.at is cleared even when the player is dead, so no heal carries over. The heal is
			// power × 8 capped at 4; 0.18 gives 1.44 health.
			if (p.isAlive()) p.heal((float) Math.min(4.0D, r.power() * 8.0D));
		}
	}

	public String stat(double power) {
		return String.format(Locale.ROOT, "Recovery: %.1f health", Math.min(4.0D, power * 8.0D));
	}
}
