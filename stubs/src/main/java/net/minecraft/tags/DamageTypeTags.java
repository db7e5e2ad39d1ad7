// Stand-in for the game's damage-type tags: the ones the mod and the host name, with the vanilla members that no data file here gives.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** The game's own members of these tags, among the types the stand-in knows; data files add to them. */
    static Map<TagKey<DamageType>, List<ResourceKey<DamageType>>> vanillaMembers() {
        return Map.of(
            BYPASSES_ARMOR, List.of(DamageTypes.GENERIC_KILL, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.FALL,
                DamageTypes.IN_WALL, DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC),
            BYPASSES_INVULNERABILITY, List.of(DamageTypes.GENERIC_KILL, DamageTypes.FELL_OUT_OF_WORLD),
            IS_PROJECTILE, List.of(DamageTypes.MOB_PROJECTILE));
    }
}
