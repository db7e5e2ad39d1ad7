/*
 * Finds signet stacks in a player's inventory and keeps each binding to at most one main moth
 * familiar on the server. uniqueHolder is the ownership check: a binding counts only when exactly
 * one connected non-spectator player carries it once, so in ensure a duplicated signet loses its
 * familiar. loaded scans every entity in every level, and main keeps the first main moth and
 * discards the rest. ensure combines these to respawn or relocate the familiar, while
 * mountOrSummon, dismiss and markKilled change the signet's summoned flag and cooldown alongside.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Server-side lookup and lifecycle of the one active familiar for each owner. */
public final class FamiliarManager {

    private FamiliarManager() {
    }

    /** A signet found somewhere in one authenticated player's inventory. */
    public record Holder(ServerPlayer player, ItemStack stack) {
    }

    /** Locate the exact durable signet that claims this wizard as its source. */
    public static ItemStack signetFromWizard(ServerPlayer player, UUID wizard) {
        // Returns the first stack whose sourceWizard equals the given id; wizard must be non-null
        // because equals is called on it.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof FamiliarSignetItem
                    && wizard.equals(FamiliarSignetItem.sourceWizard(stack))) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Return the concrete signet stack, checking the hands first. */
    public static ItemStack anySignet(ServerPlayer player) {
        // Hands win over slot order, so a signet in the main hand is chosen even if another sits
        // in an earlier slot.
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof FamiliarSignetItem) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof FamiliarSignetItem) {
            return off;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof FamiliarSignetItem) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Same hand-first search as anySignet, but for stacks that FamiliarSignetItem.isEmptyItem
     * accepts.
     */
    public static ItemStack unboundSignet(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (FamiliarSignetItem.isEmptyItem(main)) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (FamiliarSignetItem.isEmptyItem(off)) {
            return off;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (FamiliarSignetItem.isEmptyItem(stack)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Matches by identity, not by contents, so oldStack must be the exact object now in a slot;
     * returns false if it has moved or been replaced.
     */
    public static boolean replace(ServerPlayer player, ItemStack oldStack, ItemStack replacement) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i) == oldStack) {
                player.getInventory().setItem(i, replacement);
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * Hand-first search for a bound signet, so a held bound signet decides which one rebirth
     * spends.
     */
    public static ItemStack boundSignet(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (FamiliarSignetItem.isBound(main)) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (FamiliarSignetItem.isBound(off)) {
            return off;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (FamiliarSignetItem.isBound(stack)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Find a binding in exactly one connected, non-spectator owner's inventory. */
    public static Holder uniqueHolder(MinecraftServer server, UUID binding) {
        // Counts matching stacks across all players, including two in one inventory; a second
        // match returns null at once.
        Holder found = null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()) {
                continue;
            }
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!FamiliarSignetItem.isBound(stack)
                        || !binding.equals(FamiliarSignetItem.binding(stack))) {
                    continue;
                }
                if (found != null) {
                    return null;
                }
                found = new Holder(player, stack);
            }
        }
        return found;
    }

    /** Every loaded familiar that carries the binding in any level on this server. */
    public static List<MothFamiliarEntity> loaded(MinecraftServer server, UUID binding, boolean includeMinis) {
        // Walks every entity of every level, so the cost grows with entity count; when
        // includeMinis is false only main familiars are kept.
        List<MothFamiliarEntity> out = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof MothFamiliarEntity moth
                        && binding.equals(moth.binding())
                        && (includeMinis || !moth.isMini())) {
                    out.add(moth);
                }
            }
        }
        return out;
    }

    /**
     * Return the only main familiar for a binding and discard any accidental
     * duplicates.
     */
    public static MothFamiliarEntity main(MinecraftServer server, UUID binding) {
        // Keeps the first main familiar in level and entity order and discards the rest, so
        // afterwards one remains.
        MothFamiliarEntity first = null;
        for (MothFamiliarEntity moth : loaded(server, binding, false)) {
            if (first == null) {
                first = moth;
            } else {
                moth.discard();
            }
        }
        return first;
    }

    /** Recreate or repair the summoned familiar for the current authenticated holder. */
    public static void ensure(ServerPlayer holder, ItemStack signet) {
        if (!FamiliarSignetItem.isBound(signet) || !FamiliarSignetItem.summoned(signet)) {
            return;
        }
        // Cooldown uses overworld game time, so the clock is the same whichever dimension the
        // holder is in.
        long now = holder.server.overworld().getGameTime();
        if (!FamiliarSignetItem.respawnReady(signet, now)) {
            return;
        }
        UUID binding = FamiliarSignetItem.binding(signet);
        if (binding == null) {
            return;
        }
        Holder unique = uniqueHolder(holder.server, binding);
        // Identity compare: the stack passed in must be the same object uniqueHolder found, or
        // every familiar for the binding is discarded.
        if (unique == null || unique.player() != holder || unique.stack() != signet) {
            dismiss(holder.server, binding);
            return;
        }
        MothFamiliarEntity existing = main(holder.server, binding);
        if (existing != null) {
            // A familiar in another level is discarded and respawned beside the holder; one in the
            // same level is left as is.
            if (existing.level() != holder.level()) {
                existing.discard();
                spawn(holder, binding);
            }
            return;
        }
        spawn(holder, binding);
    }

    /**
     * Spawns a main familiar at 50 health, offset by -1.6, +2.2 and +1.3 on x, y and z from the
     * player with the player's yaw; a null from create spawns nothing.
     */
    private static void spawn(ServerPlayer player, UUID binding) {
        MothFamiliarEntity moth = FamiliarContent.moth().create(player.serverLevel());
        if (moth == null) {
            return;
        }
        moth.setBinding(binding);
        moth.setMini(false, 0);
        moth.setHealth(50.0F);
        moth.moveTo(player.getX() - 1.6, player.getY() + 2.2, player.getZ() + 1.3, player.getYRot(), 0.0F);
        player.serverLevel().addFreshEntity(moth);
        FamiliarNetwork.sendSpecial(player.serverLevel(), FamiliarNetwork.SpecialKind.SUMMON, player.getId(),
                moth.getId(), moth.position());
    }

    /** Mount the familiar, summoning it first if needed, or dismiss it on the dismiss gesture. */
    public static void mountOrSummon(ServerPlayer player, ItemStack signet, boolean dismissGesture) {
        if (!FamiliarSignetItem.isBound(signet)) {
            return;
        }
        UUID binding = FamiliarSignetItem.binding(signet);
        if (binding == null) {
            return;
        }
        // The dismiss gesture only dismisses while the player is not riding; while riding it falls
        // through to the mount checks.
        if (dismissGesture && !player.isPassenger()) {
            FamiliarSignetItem.setSummoned(signet, false);
            dismiss(player.server, binding);
            player.getInventory().setChanged();
            return;
        }
        if (player.getVehicle() instanceof MothFamiliarEntity mounted && binding.equals(mounted.binding())) {
            return;
        }
        long now = player.server.overworld().getGameTime();
        if (!FamiliarSignetItem.respawnReady(signet, now)) {
            return;
        }
        // Summoned is set before ensure because ensure does nothing for an unsummoned signet.
        FamiliarSignetItem.setSummoned(signet, true);
        ensure(player, signet);

        MothFamiliarEntity moth = main(player.server, binding);
        // Mini familiars and familiars in another level are never mounted.
        if (moth == null || moth.isMini() || moth.level() != player.level()) {
            return;
        }
        // 144 is 12 squared: a familiar more than 12 blocks away is moved to one block above the
        // player before mounting.
        if (moth.distanceToSqr(player) > 144.0) {
            moth.moveTo(player.getX(), player.getY() + 1.0, player.getZ(), player.getYRot(), 0.0F);
            moth.setDeltaMovement(Vec3.ZERO);
        }
        moth.getNavigation().stop();
        moth.setTarget(null);
        player.startRiding(moth, true);
        player.getInventory().setChanged();
    }

    /**
     * Discards both main and mini familiars for the binding; a null binding is ignored.
     */
    public static void dismiss(MinecraftServer server, UUID binding) {
        if (binding == null) {
            return;
        }
        for (MothFamiliarEntity moth : loaded(server, binding, true)) {
            moth.discard();
        }
    }

    /**
     * Unsummons the signet and starts its death cooldown only when a unique holder exists, but
     * discards loaded familiars either way.
     */
    public static void markKilled(MinecraftServer server, UUID binding) {
        Holder holder = uniqueHolder(server, binding);
        if (holder != null) {
            FamiliarSignetItem.setSummoned(holder.stack(), false);
            FamiliarSignetItem.startDeathCooldown(holder.stack(), server.overworld().getGameTime());
            holder.player().getInventory().setChanged();
        }
        dismiss(server, binding);
    }

    /**
     * Delegates to markKilled, so both have the same effect.
     */
    public static void markDead(MinecraftServer server, UUID binding) {
        markKilled(server, binding);
    }

    /**
     * Counts only mini familiars for the binding, across all levels.
     */
    public static int broodCount(MinecraftServer server, UUID binding) {
        int count = 0;
        for (MothFamiliarEntity moth : loaded(server, binding, true)) {
            if (moth.isMini()) {
                count++;
            }
        }
        return count;
    }
}
