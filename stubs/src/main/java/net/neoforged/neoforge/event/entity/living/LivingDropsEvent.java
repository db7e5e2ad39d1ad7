// Stand-in for NeoForge's event posted when a dead living entity drops its loot (written from the mod's calls).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingDropsEvent extends LivingEvent {
    private final DamageSource source;

    public LivingDropsEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }
}
