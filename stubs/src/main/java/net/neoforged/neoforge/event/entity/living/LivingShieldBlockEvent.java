// Stand-in for NeoForge's event posted when a living entity's shield meets a hit (written from the mod's calls).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final float blockedDamage;
    private final boolean blocked;

    public LivingShieldBlockEvent(LivingEntity entity, float blockedDamage, boolean blocked) {
        super(entity);
        this.blockedDamage = blockedDamage;
        this.blocked = blocked;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }
}
