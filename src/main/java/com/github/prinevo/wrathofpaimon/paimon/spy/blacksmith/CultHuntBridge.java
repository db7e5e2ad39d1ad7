/*
 * Credits players with the AZAZEL_BOSS smith job when an Azazel boss from the netherman namespace
 * is cleared. Damage events store the UUID of each qualifying player in the boss's persistent
 * data. When the boss is discarded and its synced state reads as finished, every stored player is
 * credited in the global ledger and in each castle-scoped ledger. The boss state is read by
 * reflection through accessors cached per class, and a failed lookup turns crediting off for that
 * class. Registry checks report whether the fighter and boss types exist at all.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** No-op without Cult; otherwise credits finished Azazel fights to participants with an accepted job. */
@EventBusSubscriber(modid = "wrathofpaimon")
public final class CultHuntBridge {
    private static final String PARTICIPANTS = "WopSmithAzazelParticipants";
    /**
     * Entity paths under the netherman namespace that count as fighters.
     */
    private static final Set<String> FIGHTERS =
            Set.of("guardian", "bell_guardian", "manipulator", "welcomer");
    private CultHuntBridge() {}
    public static boolean fighterId(String namespace, String path) {
        return namespace.equals("netherman") && FIGHTERS.contains(path); }
    public static boolean fighter(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && fighterId(id.getNamespace(), id.getPath()); }
    private static String boss(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Returns the boss path, or an empty result for any other entity; callers test isEmpty to
        // mean not a boss.
        return id != null && id.getNamespace().equals("netherman")
                && (id.getPath().equals("azazel") || id.getPath().equals("azazel_human")) ? id.getPath() : "";
    }
    public static boolean available(SmithJobs.Job job) {
        // The boss job needs either Azazel form registered; every other job needs at least one
        // fighter type registered.
        return job == SmithJobs.Job.AZAZEL_BOSS
                ? registered("azazel") || registered("azazel_human")
                : FIGHTERS.stream().anyMatch(CultHuntBridge::registered);
    }
    private static boolean registered(String name) {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.fromNamespaceAndPath("netherman", name));
    }
    /**
     * Post event at LOWEST priority, so getNewDamage is the final amount after other listeners
     * have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide || boss(entity).isEmpty() || event.getNewDamage() <= 0) return;
        // Skips non-player sources, creative and spectator players, and kill-command or void
        // damage, so none of these earn credit.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()
                || event.getSource().is(DamageTypes.GENERIC_KILL) || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) return;
        // Hits are only recorded while the player holds an ACCEPTED boss job in at least one
        // ledger.
        if (ledgers(player.server).stream().noneMatch(data -> data.jobs.get(player.getUUID(),
                SmithJobs.Job.AZAZEL_BOSS).step() == SmithJobs.Step.ACCEPTED)) return;
        CompoundTag participants = entity.getPersistentData().getCompound(PARTICIPANTS);
        participants.putBoolean(player.getUUID().toString(), true);
        // getCompound gives a new detached tag when the key is absent, so it must be put back for
        // the first mark to persist. Repeated hits by the same player just overwrite the same key.
        entity.getPersistentData().put(PARTICIPANTS, participants);
    }
    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Only DISCARDED removals count; killed, unloaded or dimension-changed bosses give no
        // credit.
        if (!(event.getLevel() instanceof ServerLevel level)
                || entity.getRemovalReason() != Entity.RemovalReason.DISCARDED) return;
        String kind = boss(entity);
        if (kind.isEmpty()) return;
        Access access = ACCESS.get(entity.getClass()).orElse(null);
        // A class with no readable accessors is never treated as finished.
        if (access == null || !finished(kind, entity.getEntityData().get(access.state()),
                entity.getEntityData().get(access.tick()), true)) return;
        var ledgers = ledgers(level.getServer());
        // Keys that are not valid UUIDs throw IllegalArgumentException and are skipped one by one.
        for (String key : entity.getPersistentData().getCompound(PARTICIPANTS).getAllKeys()) try {
            UUID player = UUID.fromString(key);
            // The boss UUID is passed with the player; a true result marks that ledger dirty so it
            // gets saved.
            for (var data : ledgers) if (data.jobs.credit(player, SmithJobs.Job.AZAZEL_BOSS, entity.getUUID()))
                data.setDirty();
        } catch (IllegalArgumentException ignored) {}
        // Cleared after crediting so the same marks are not read again.
        entity.getPersistentData().remove(PARTICIPANTS);
    }
    private static Set<ForgeSavedData> ledgers(MinecraftServer server) {
        // Insertion order keeps the global ledger first; the set merges scopes that resolve to an
        // equal ledger.
        Set<ForgeSavedData> result = new LinkedHashSet<>();
        result.add(ForgeSavedData.get(server));
        for (UUID scope : CastleNpcContexts.scopes(server))
            result.add(ForgeSavedData.get(server, scope));
        return result;
    }
    public static boolean finished(String kind, int state, int tick, boolean discarded) {
        // Example: azazel with state 9 and tick 200 is finished, but tick 199 is not; azazel_human
        // needs state 101 and tick 180 or more. With discarded false the result is false.
        return discarded && (kind.equals("azazel") && state == 9 && tick >= 200
                || kind.equals("azazel_human") && state == 101 && tick >= 180);
    }
    private record Access(EntityDataAccessor<Integer> state, EntityDataAccessor<Integer> tick) {}
    /**
     * ClassValue computes and caches one result per entity class, so reflection runs only on the
     * first removal of each class.
     */
    private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
        @Override protected Optional<Access> computeValue(Class<?> type) {
            boolean human = type.getName().equals("com.benji.netherman.common.entity.AzazelHumanEntity");
            // Classes other than the two named entity classes get empty without any reflection.
            if (!human && !type.getName().equals("com.benji.netherman.common.entity.AzazelEntity")) return Optional.empty();
            try {
                return Optional.of(new Access(
                        (EntityDataAccessor<Integer>) type.getField(human ? "BOSS_STATE" : "ATTACK_STATE").get(null),
                        (EntityDataAccessor<Integer>) type.getField(human ? "DIALOGUE_TICK" : "MERCY_TICK").get(null)));
            } catch (ReflectiveOperationException | ClassCastException error) {
                LogUtils.getLogger()
                        .warn("Azazel quest integration does not recognize this Cult version", error);
                // Missing fields or wrong types log one warning for the class and turn crediting
                // off for it.
                return Optional.empty();
            }
        }
    };
}
