/*
 * Server-side entry points for the castle spy storyline: hooks for boss outcomes (mercy, final
 * death), player actions (join cult, report, follow up, collect reward), access queries, and
 * NeoForge event handlers. Each action resolves the castle's SpySavedData from the player or boss
 * and asks its SpyStory for the transition. Only when that returns true does it mark the data
 * dirty and post a SpyQuestEvent. Reporting adds the castle to the reported scopes. The 10-tick
 * server handler walks those scopes to settle castles no player is near.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.PortItemData;
import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class SpyQuest {
    private SpyQuest() {
    }

    /**
     * Resolves the record of the castle that CastleNpcContexts.current associates with the player,
     * not the castle of any nearby boss.
     */
    public static SpySavedData data(ServerPlayer player) {
        return SpySavedData.get(player);
    }

    /**
     * Records the encounter result on the boss's castle record. It then applies the mercy choice
     * for the choosing player and for other recorded players, and marks the data dirty whenever
     * the story reports a change.
     */
    public static void onMercyChosen(PaimonEntity boss, ServerPlayer player, boolean spare) {
        SpySavedData data = SpySavedData.forEntity(boss);
        CastleNpcContexts.select(player, boss);
        data.encounter(
                boss.getUUID(),
                spare ? SpySavedData.EncounterResult.SPARED : SpySavedData.EncounterResult.ABANDONED);
        if (data.story().mercy(player.getUUID(), boss.getUUID(), spare)) {
            data.setDirty();
        }
        // Other players are carried along only if the boss lists them as participants and their
        // step is still ACCEPTED. The && order means mercy is never called for anyone who fails
        // those checks.
        for (java.util.UUID id : data.story().snapshot().keySet()) {
            if (boss.isParticipant(id)
                    && data.story().get(id).step()
                            == com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory.Step.ACCEPTED
                    && data.story().mercy(id, boss.getUUID(), spare)) {
                data.setDirty();
            }
        }
    }

    /**
     * Counts only a second-phase death on a server level. A GENERIC_KILL (as from /kill) or void
     * damage never records a defeat.
     */
    public static void onFinalDeath(PaimonEntity boss, DamageSource source) {
        if (!(boss.level() instanceof ServerLevel)
                || !boss.secondPhase()
                || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        SpySavedData data = SpySavedData.forEntity(boss);
        // Unlike mercy, defeat is offered to every recorded player on this castle, and each
        // entry's defeated() call decides whether it changes.
        data.encounter(boss.getUUID(), SpySavedData.EncounterResult.DEFEATED);
        for (java.util.UUID id : data.story().snapshot().keySet()) {
            if (data.story().defeated(id, boss.getUUID())) {
                data.setDirty();
            }
        }
    }

    /**
     * Story permission is checked before CultBridge.join. The story is updated only after the
     * bridge reports success, so a refused join leaves the saved state untouched.
     */
    public static boolean joinCult(ServerPlayer player) {
        SpySavedData data = data(player);
        if (!data.story().canJoin(player.getUUID()) || !CultBridge.join(player)) {
            return false;
        }
        data.story().joinCult(player.getUUID());
        data.setDirty();
        NeoForge.EVENT_BUS.post(new SpyQuestEvent(player, SpyQuestEvent.Outcome.CULT_JOINED));
        return true;
    }

    public static boolean report(ServerPlayer player, PaimonEntity boss) {
        SpySavedData data = SpySavedData.forEntity(boss);
        // validPaimon is checked first, so the story is never asked to record a report for an
        // invalid boss or player.
        if (!validPaimon(player, boss) || !data.story().report(player.getUUID(), boss.getUUID())) return false;
        // Flags the boss's castle scope as reported, which puts it in the set the tick handler
        // settles every 10 ticks.
        com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.reported(
                player.server,
                com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.forEntity(boss),
                true);
        data.setDirty();
        NeoForge.EVENT_BUS.post(new SpyQuestEvent(player, SpyQuestEvent.Outcome.SPY_REPORTED));
        return true;
    }

    public static boolean followUp(ServerPlayer player, PaimonEntity boss) {
        SpySavedData data = SpySavedData.forEntity(boss);
        if (!validPaimon(player, boss) || !data.story().followUp(player.getUUID(), boss.getUUID())) return false;
        data.setDirty();
        NeoForge.EVENT_BUS.post(new SpyQuestEvent(player, SpyQuestEvent.Outcome.PAIMON_FOLLOWUP));
        return true;
    }

    /**
     * Requires a live FRIENDLY boss and a live non-spectator player on the same level within 14
     * blocks, compared squared against 196. Example: 10 blocks away horizontally and 10 vertically
     * gives 200, which is rejected.
     */
    public static boolean validPaimon(ServerPlayer player, PaimonEntity boss) {
        return boss != null
                && boss.isAlive()
                && boss.state() == EncounterState.FRIENDLY
                && boss.level() == player.level()
                && player.isAlive()
                && !player.isSpectator()
                && player.distanceToSqr(boss) <= 14.0 * 14.0;
    }

    public static boolean collect(ServerPlayer player) {
        // Refuses early with a full inventory, so completeCult is never consumed when the item
        // could not be added.
        if (player.getInventory().getFreeSlot() < 0) return false;
        SpySavedData data = data(player);
        ItemStack reward = new ItemStack(SpyContent.signet());
        // Tags the owner and the castle on the stack so rewardData can later find this castle's
        // record directly. The castle UUID comes from the same current() lookup that data(player)
        // used.
        PortItemData.update(reward, tag -> tag.putUUID("SpyQuestOwner", player.getUUID()));
        PortItemData.update(reward, tag -> tag.putUUID(
                "WopRewardCastle", com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.current(player)));
        // completeCult is the gate: if the story refuses, the prepared stack is discarded and
        // nothing is saved or posted.
        if (!data.story().completeCult(player.getUUID())) return false;
        player.getInventory().add(reward);
        player.getInventory().setChanged();
        data.setDirty();
        NeoForge.EVENT_BUS.post(new SpyQuestEvent(player, SpyQuestEvent.Outcome.CONTRACT_COMPLETED));
        return true;
    }

    public static boolean hasCultAccess(ServerPlayer player) {
        // The persistent-data flag grants access on its own, without consulting any castle's
        // story.
        return player.getPersistentData().getBoolean("AzazelCultist")
                || data(player).story().hasCultAccess(player.getUUID());
    }

    public static boolean hasPaimonAccess(ServerPlayer player) {
        return data(player).story().hasPaimonAccess(player.getUUID());
    }

    public static int cultReputation(ServerPlayer player) {
        return data(player).story().get(player.getUUID()).cultReputation();
    }

    public static int paimonFavor(ServerPlayer player) {
        return data(player).story().get(player.getUUID()).paimonFavor();
    }

    /**
     * Binds only spies tagged with a castle context. claim keeps the first spy's identity and
     * home, so rejoining after a chunk reload reuses the stored claim before the spy syncs its
     * state.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof CastleSpyEntity spy) {
            if (!com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.tagged(spy)) return;
            spy.setStoryBound(true);
            SpySavedData data = SpySavedData.forEntity(spy);
            data.claim(spy);
            spy.synchronizeStory(data);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on every tenth tick, twice a second at 20 ticks per second.
        if (server.getTickCount() % 10 != 0) return;
        SpyDialogue.expire(server);
        // SpySavedData does not override equals, so this set tracks instances. Storage hands back
        // the cached instance, so a legacy scope and the global record below count as one visit.
        java.util.Set<SpySavedData> visited = new java.util.HashSet<>();
        for (java.util.UUID scope :
                com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.reportedScopes(server)) {
            SpySavedData data = SpySavedData.get(server, scope);
            visited.add(data);
            wopSettle(server, data);
            // Once settling moves a castle out of REPORTED, its scope is removed from the reported
            // set so later ticks skip it.
            if (data.story().world()
                    != com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory.WorldState.REPORTED) {
                com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.reported(server, scope, false);
            }
        }
        SpySavedData legacy = SpySavedData.get(server);
        // Settles the shared legacy record only if no scope already resolved to it this tick.
        if (visited.add(legacy)) wopSettle(server, legacy);
    }

    /**
     * After a dimension change, each reported castle whose home the player is no longer near may
     * record them as seen outside.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SpyDialogue.forget(player);
        for (java.util.UUID scope :
                com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.reportedScopes(player.server)) {
            SpySavedData data = SpySavedData.get(player.server, scope);
            if (!data.observedBy(player) && data.story().observedOutside(player.getUUID())) data.setDirty();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SpyDialogue.forget(player);
    }

    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        SpyDialogue.clear();
    }

    /**
     * Only castles with a claimed home that are in REPORTED state settle. Any online player within
     * 128 blocks of the home in its dimension counts as observing. Other players are offered to
     * observedOutside.
     */
    private static void wopSettle(MinecraftServer server, SpySavedData data) {
        if (data.home() == null
                || data.story().world()
                        != com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory.WorldState.REPORTED) {
            return;
        }
        boolean observed = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (data.observedBy(player)) {
                observed = true;
            } else if (data.story().observedOutside(player.getUUID())) {
                data.setDirty();
            }
        }
        // When settling changes the story, the new state is pushed to the spy entity, but only if
        // its dimension and the entity are currently loaded.
        if (data.story().settleIfUnobserved(observed)) {
            data.setDirty();
            net.minecraft.server.level.ServerLevel level = server.getLevel(
                    net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.DIMENSION,
                            net.minecraft.resources.ResourceLocation.parse(data.dimension())));
            net.minecraft.world.entity.Entity entity = level == null ? null : level.getEntity(data.spy());
            if (entity instanceof CastleSpyEntity spy) spy.synchronizeStory(data);
        }
    }

    /**
     * Tries the castle UUID stored on the stack first, then the legacy record, then every castle
     * scope. The first scope holding a reward for the player is written back to the stack so later
     * lookups take the direct path. Otherwise it falls back to the player's current castle.
     */
    public static SpySavedData rewardData(ServerPlayer player, ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = PortItemData.read(stack);
        if (tag.hasUUID("WopRewardCastle")) {
            return SpySavedData.get(player.server, tag.getUUID("WopRewardCastle"));
        }
        SpySavedData legacy = SpySavedData.get(player.server);
        if (legacy.story().hasReward(player.getUUID())) return legacy;
        for (java.util.UUID scope : com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.scopes(player.server)) {
            SpySavedData data = SpySavedData.get(player.server, scope);
            if (data.story().hasReward(player.getUUID())) {
                tag.putUUID("WopRewardCastle", scope);
                PortItemData.write(stack, tag);
                return data;
            }
        }
        return data(player);
    }
}
