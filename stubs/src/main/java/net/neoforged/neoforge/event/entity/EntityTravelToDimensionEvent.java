// Stand-in for NeoForge's event posted before an entity changes dimension (written from the mod's calls).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityTravelToDimensionEvent extends EntityEvent {
    public EntityTravelToDimensionEvent(Entity entity) {
        super(entity);
    }
}
