// Stand-in for the game's table of each living entity type's attributes, filled by EntityAttributeCreationEvent.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        // All six share the generic monster set here, whereas in the game each of these types has
        // its own values.
        for (EntityType<?> type : new EntityType<?>[] {EntityType.PIGLIN, EntityType.ZOMBIFIED_PIGLIN, EntityType.GHAST,
                EntityType.MAGMA_CUBE, EntityType.SKELETON, EntityType.ENDERMAN}) {
            SUPPLIERS.put(type, Monster.createMonsterAttributes().build());
        }
    }

    private DefaultAttributes() {
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            throw new IllegalStateException("No attributes registered for " + type);
        }
        return supplier;
    }

    /** For entity types that are not living, or were never given attributes. */
    public static AttributeSupplier fallback() {
        return Mob.createMobAttributes().build();
    }
}
