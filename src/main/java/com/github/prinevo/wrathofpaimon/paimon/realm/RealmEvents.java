/*
 * Server-side event handlers that keep a player's inventory through death inside the fallen realm
 * and later move the player to a stored return point. That point lives in the player's persistent
 * data under "WopFallenReturn": ensureAnchor fills it with the overworld spawn when absent, clone
 * carries it to the respawned player, and returnPlayer removes it only once the teleport has
 * landed. Each server tick also walks the ledger: every 20 ticks it sends home players whose tag
 * no longer matches a ledger entry and session, and for every entry it places chunk tickets and
 * counts ticks in which the boss entity cannot be found.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class RealmEvents {
    private RealmEvents() {
    }

    /**
     * The death, clone and logout handlers gate on this check.
     */
    public static boolean protectedInventory(Player player) {
        return FallenRealm.contains(player.level());
    }

    /**
     * Lowest priority lets other listeners cancel the death first, and a cancelled death is
     * skipped; the Death flag is written into the anchor before failPlayer runs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && protectedInventory(player) && !event.isCanceled()) {
            ensureAnchor(player);
            CompoundTag anchor = player.getPersistentData().getCompound("WopFallenReturn");
            anchor.putBoolean("Death", true);
            RealmController.failPlayer(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) {
        // Only deaths are handled, so dimension-change clones keep the normal copying.
        if (event.isWasDeath() && protectedInventory(event.getOriginal())) {
            if (event.getOriginal() instanceof ServerPlayer p) {
                // Ensuring the anchor on the original first means the tag copied below is not
                // empty for a server player.
                ensureAnchor(p);
            }
            event.getEntity().getInventory().replaceWith(event.getOriginal().getInventory());
            // copy() gives the new entity its own tag, so changes to it do not touch the discarded
            // original's data.
            event.getEntity().getPersistentData().put("WopFallenReturn",
                    event.getOriginal().getPersistentData().getCompound("WopFallenReturn").copy());
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // returnPlayer returns at once when no tag is stored, so ordinary respawns pass through.
        if (event.getEntity() instanceof ServerPlayer p) returnPlayer(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            CompoundTag t = p.getPersistentData().getCompound("WopFallenReturn");
            // A non-empty tag at login is a return that was never completed, so the player is
            // failed and sent back.
            if (!t.isEmpty()) {
                RealmController.failPlayer(p);
                returnPlayer(p);
            } else if (FallenRealm.contains(p.level())) {
                // A player logging in inside the realm without a tag gets the spawn anchor so
                // returnPlayer has somewhere to go.
                ensureAnchor(p);
                returnPlayer(p);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && protectedInventory(p)) {
            RealmController.failPlayer(p);
        }
    }

    // Records the overworld spawn as return point when none is stored yet.
    private static void ensureAnchor(ServerPlayer p) {
        // An existing anchor is kept, so a return point stored earlier is never replaced by spawn.
        // Yaw and Pitch are not written here, so returnPlayer reads 0 for both. Example: spawn
        // (10, 64, -3) stores (10.5, 65, -2.5), the block center one block up.
        if (p.getPersistentData().contains("WopFallenReturn")) return;
        ServerLevel world = p.server.overworld();
        BlockPos spawn = world.getSharedSpawnPos();
        CompoundTag t = new CompoundTag();
        t.putString("Dimension", world.dimension().location().toString());
        t.putDouble("X", spawn.getX() + 0.5);
        t.putDouble("Y", spawn.getY() + 1);
        t.putDouble("Z", spawn.getZ() + 0.5);
        t.putUUID("Boss", new UUID(0, 0));
        t.putUUID("Session", new UUID(0, 0));
        p.getPersistentData().put("WopFallenReturn", t);
    }

    public static void returnPlayer(ServerPlayer p) {
        CompoundTag t = p.getPersistentData().getCompound("WopFallenReturn");
        // Dead players keep the tag, so the respawn handler can retry after they come back.
        if (t.isEmpty() || !p.isAlive()) return;
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(t.getString("Dimension")));
        ServerLevel level = p.server.getLevel(key);
        // An unknown dimension leaves the tag in place rather than dropping the return.
        if (level == null) return;
        RealmController.ticket(level, new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")));
        // When the tag has no Session, the Boss UUID stands in for it in both packets.
        RealmNetwork.send(p, new RealmNetwork.State(t.getUUID("Boss"), 2, 704, 0, 0, t.hasUUID("Session") ? t.getUUID("Session") : t.getUUID("Boss")));
        p.teleportTo(level, t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"), t.getFloat("Yaw"), t.getFloat("Pitch"));
        // If the player did not end up in the target level, the tag stays so a later call, such as
        // the 20-tick check, tries again.
        if (p.level() != level) return;
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        p.clearFire();
        // The tag is cleared only after arrival, and the second State packet follows it.
        p.getPersistentData().remove("WopFallenReturn");
        RealmNetwork.send(p, new RealmNetwork.State(t.getUUID("Boss"), 3, 0, 0, 0, t.hasUUID("Session") ? t.getUUID("Session") : t.getUUID("Boss")));
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        RealmLedger ledger = RealmLedger.get(server);
        // Runs once every 20 server ticks over a copy of the player list.
        if (server.getTickCount() % 20 == 0)
            for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
                CompoundTag t = p.getPersistentData().getCompound("WopFallenReturn");
                if (!t.hasUUID("Boss")) continue;
                RealmLedger.Entry e = ledger.entries.get(t.getUUID("Boss"));
                // A missing entry, missing Session or mismatched session marks the tag as stale,
                // so the player is sent home.
                if (e == null || !t.hasUUID("Session") || !e.session.equals(t.getUUID("Session"))) returnPlayer(p);
            }
        // A copy is iterated because entries are removed inside the loop.
        for (RealmLedger.Entry e : new ArrayList<>(ledger.entries.values())) {
            ServerLevel realm = server.getLevel(FallenRealm.KEY);
            ServerLevel origin = server.getLevel(e.origin);
            // Age is not advanced here. From age 40 the arena center is ticketed; below 40, or
            // while returning, the origin home is ticketed instead.
            if (realm != null && e.age >= 40) RealmController.ticket(realm, e.center());
            if (origin != null && (e.age < 40 || e.returning)) RealmController.ticket(origin, e.home);
            PaimonEntity boss = null;
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(e.boss) instanceof PaimonEntity found) {
                    boss = found;
                    break;
                }
            }
            // The counter resets whenever the boss is found in any level. On the 201st tick in a
            // row without it, members are returned, and this repeats each tick until none is
            // pending.
            if (boss != null) e.missing = 0;
            else if (++e.missing > 200) {
                for (UUID id : e.members) {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    if (p != null) returnPlayer(p);
                }
                boolean pending = false;
                for (UUID id : e.members) {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Offline members do not count as pending; their non-empty tag is handled at
                    // login.
                    if (p != null && p.isAlive() && p.getPersistentData().contains("WopFallenReturn"))
                        pending = true;
                }
                // The entry is dropped only once no online, living member still holds a return
                // tag.
                if (!pending) {
                    ledger.entries.remove(e.boss);
                    ledger.setDirty();
                }
            }
        }
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        // Leaving the realm by dimension travel fails the player.
        if (event.getEntity() instanceof ServerPlayer p && FallenRealm.contains(p.level()) && protectedInventory(p)) {
            p.getPersistentData().getCompound("WopFallenReturn");
            RealmController.failPlayer(p);
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        // Every entity block placement inside the realm is cancelled.
        if (event.getLevel() instanceof Level level && FallenRealm.contains(level)) event.setCanceled(true);
    }
}
