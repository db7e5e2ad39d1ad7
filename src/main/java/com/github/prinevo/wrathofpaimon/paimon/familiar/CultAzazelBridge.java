/*
 * Recognizes netherman bosses and cult mobs by registry id, and reads two synced integer values
 * from the boss entities by reflection to decide when a boss encounter has ended. The reflective
 * field lookup is cached per entity class in a ClassValue, so it runs once per class, and a class
 * it cannot read is cached as empty. finishedDiscard combines the registry check, the removal
 * reason and those two values. available and missingRequirements test the same three registry
 * keys, so the list is empty exactly when available() is true.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public final class CultAzazelBridge {
    public static final ResourceLocation DIVINE_CHARIOT =
            ResourceLocation.fromNamespaceAndPath("netherman", "azazel");
    public static final ResourceLocation TRUE_AZAZEL =
            ResourceLocation.fromNamespaceAndPath("netherman", "azazel_human");
    public static final ResourceLocation MANIPULATOR_STICK =
            ResourceLocation.fromNamespaceAndPath("netherman", "manipulator_stick");

    private record Access(
            EntityDataAccessor<Integer> state,
            EntityDataAccessor<Integer> tick) {
    }

    /**
     * computeValue runs on the first lookup for a class and its result is kept. Only two class
     * names match: the human variant reads BOSS_STATE and DIALOGUE_TICK, and the other reads
     * ATTACK_STATE and MERCY_TICK. The fields must be public and static, since getField is used
     * and get receives null.
     */
    private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
        @Override
        protected Optional<Access> computeValue(Class<?> type) {
            boolean human = type.getName().equals("com.benji.netherman.common.entity.AzazelHumanEntity");
            if (!human && !type.getName().equals("com.benji.netherman.common.entity.AzazelEntity")) {
                return Optional.empty();
            }
            try {
                return Optional.of(new Access(
                        (EntityDataAccessor<Integer>) type.getField(human ? "BOSS_STATE" : "ATTACK_STATE").get(null),
                        (EntityDataAccessor<Integer>) type.getField(human ? "DIALOGUE_TICK" : "MERCY_TICK").get(null)));
            } catch (ReflectiveOperationException | ClassCastException error) {
                LogUtils.getLogger().warn("Familiar quest does not recognize this Cult of Azazel boss version", error);
                return Optional.empty();
            }
        }
    };

    private CultAzazelBridge() {
    }

    /**
     * Registry ids of the ordinary cult mobs that isCultCombatMob accepts.
     */
    private static final Set<ResourceLocation> CULT_COMBAT = Set.of(
        ResourceLocation.fromNamespaceAndPath("netherman", "guardian"),
        ResourceLocation.fromNamespaceAndPath("netherman", "bell_guardian"),
        ResourceLocation.fromNamespaceAndPath("netherman", "manipulator"),
        ResourceLocation.fromNamespaceAndPath("netherman", "welcomer"));

    /**
     * String forms such as netherman:azazel, in the same order as the two boss constants; List.of
     * makes the returned list unmodifiable.
     */
    private static final List<String> REQUIRED_BOSSES = List.of(
            DIVINE_CHARIOT.toString(),
            TRUE_AZAZEL.toString());

    public static List<String> requiredBossIds() {
        return REQUIRED_BOSSES;
    }

    /**
     * Unknown ids keep their raw text, so foo:bar becomes foo:bar Soul.
     */
    public static String bossLabel(String id) {
        if (DIVINE_CHARIOT.toString().equals(id)) return "Divine Chariot Azazel Soul";
        if (TRUE_AZAZEL.toString().equals(id)) return "True Azazel Soul";
        return id + " Soul";
    }

    /**
     * Returns an empty string, never null, for any other entity type, and isSpecialBoss relies on
     * that.
     */
    public static String specialBossId(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (DIVINE_CHARIOT.equals(id)) return DIVINE_CHARIOT.toString();
        if (TRUE_AZAZEL.equals(id)) return TRUE_AZAZEL.toString();
        return "";
    }

    public static boolean isSpecialBoss(LivingEntity entity) {
        return !specialBossId(entity).isEmpty();
    }

    public static boolean isCultCombatMob(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && CULT_COMBAT.contains(id);
    }

    /**
     * True only for one of the two bosses, removed with reason DISCARDED, whose values match:
     * state 9 with tick at least 200 for the Divine Chariot, or state 101 with tick at least 180
     * for True Azazel. The cheap checks come first, so reflection is consulted only for those
     * bosses.
     */
    public static boolean finishedDiscard(Entity entity) {
        String kind = specialBossId(entity);
        if (kind.isEmpty() || entity.getRemovalReason() != Entity.RemovalReason.DISCARDED) return false;
        Access access = ACCESS.get(entity.getClass()).orElse(null);
        if (access == null) return false;
        int state = entity.getEntityData().get(access.state());
        int tick = entity.getEntityData().get(access.tick());
        return (DIVINE_CHARIOT.toString().equals(kind) && state == 9 && tick >= 200)
                || (TRUE_AZAZEL.toString().equals(kind) && state == 101 && tick >= 180);
    }

    /**
     * Looks the item up by id on every call rather than caching it.
     */
    public static Item manipulatorStick() {
        return BuiltInRegistries.ITEM.get(MANIPULATOR_STICK);
    }

    public static boolean available() {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(DIVINE_CHARIOT)
                && BuiltInRegistries.ENTITY_TYPE.containsKey(TRUE_AZAZEL)
                && BuiltInRegistries.ITEM.containsKey(MANIPULATOR_STICK);
    }

    /**
     * Gives a readable name for each absent id and returns an unmodifiable copy of the list.
     */
    public static List<String> missingRequirements() {
        List<String> missing = new ArrayList<>();
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(DIVINE_CHARIOT)) missing.add("Divine Chariot Azazel");
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(TRUE_AZAZEL)) missing.add("True Azazel");
        if (!BuiltInRegistries.ITEM.containsKey(MANIPULATOR_STICK)) missing.add("Manipulator Stick");
        return List.copyOf(missing);
    }
}
