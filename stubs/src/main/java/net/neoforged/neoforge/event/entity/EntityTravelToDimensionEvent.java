// Stand-in for NeoForge's event posted before an entity changes dimension, which a listener may cancel.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

/** Cancelling it keeps the entity where it is. */
public class EntityTravelToDimensionEvent extends EntityEvent implements ICancellableEvent {
    public EntityTravelToDimensionEvent(Entity entity) {
        super(entity);
    }
}
