/*
 * Runs a server-side phasing mode for players while AshenSignetItem.activePhaseStack returns a
 * non-empty stack. On each player tick it turns off physics, then sets gravity, ground state and
 * vertical speed according to whether the hitbox is inside blocks or just above a floor. It steers
 * by the up/down intent that setIntent last stored. While phasing, in-wall damage is cancelled,
 * and a RiftPhaseState packet reaches the client only when the active flag changes. Logout drops
 * both per-player maps, and a respawn clone carries one persistent tag over to the new player
 * object.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class RiftglassPhaseEvents {
    private static final double VERTICAL_SPEED = 0.28D;
    /**
     * Only vertical intent is kept; the horizontal values passed to setIntent are ignored.
     */
    private record Intent(boolean up, boolean down) {}

    /**
     * Holds each player's latest up/down intent until phasing ends or the player logs out.
     */
    private static final Map<UUID, Intent> INPUT = new ConcurrentHashMap<>();
    /**
     * Stores the last active flag sent to each player, so that packets are sent only on changes.
     */
    private static final Map<UUID, Boolean> LAST_SYNC = new ConcurrentHashMap<>();

    private RiftglassPhaseEvents() {}

    public static void setIntent(ServerPlayer player, float ignoredX, float ignoredZ, boolean up, boolean down) {
        INPUT.put(player.getUUID(), new Intent(up, down));
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = AshenSignetItem.activePhaseStack(player);
        boolean active = !stack.isEmpty() && player.isAlive() && !player.isSpectator();
        sync(player, active);
        if (!active) {
            // Stale intent is dropped and normal gravity is restored when phasing stops, so a
            // later activation starts neutral.
            INPUT.remove(player.getUUID());
            player.setNoGravity(false);
            return;
        }

        player.noPhysics = true;
        player.fallDistance = 0.0F;
        // A player who has sent no intent is treated as pressing neither key.
        Intent intent = INPUT.getOrDefault(player.getUUID(), new Intent(false, false));
        ServerLevel level = player.serverLevel();
        AABB body = player.getBoundingBox();
        Vec3 motion = player.getDeltaMovement();

        // Collision tests use the player's current hitbox.
        boolean inside = collides(level, body.deflate(0.035D));
        // Probe depth is the falling speed plus 0.20, clamped to at most 0.72. At rest it is 0.20,
        // at motion.y -0.4 it is 0.60, and at -1.0 it is 0.72. Rising gives 0.20.
        double downwardProbe = Math.max(0.18D, Math.min(0.72D, Math.max(0.0D, -motion.y) + 0.20D));
        boolean floorNear = collides(level, body.move(0.0D, -downwardProbe, 0.0D));

        if (inside) {
            // Inside blocks, vertical movement only follows explicit up/down intent.
            player.setNoGravity(true);
            player.setOnGround(false);
            // With no intent the vertical speed is 0, so the player hovers inside blocks. Up takes
            // priority when both keys are held.
            double y = 0.0D;
            if (intent.up) {
                y = VERTICAL_SPEED;
            } else if (intent.down) {
                y = -VERTICAL_SPEED;
            }
            player.setDeltaMovement(motion.x, y, motion.z);
        } else if (intent.down && floorNear) {
            // Holding down just above a floor sinks the player into it at a fixed speed with
            // gravity off.
            player.setNoGravity(true);
            player.setOnGround(false);
            player.setDeltaMovement(motion.x, -VERTICAL_SPEED, motion.z);
        } else if (floorNear && motion.y <= 0.0D) {
            // When falling or still just above a floor, the player is held at the current height
            // and marked on ground instead of passing through.
            player.setNoGravity(true);
            player.setOnGround(true);
            player.setDeltaMovement(motion.x, 0.0D, motion.z);
        } else {
            // In open air with nothing below, ordinary gravity applies.
            player.setNoGravity(false);
        }
        // Marks the velocity as changed so that the server sends the new motion to the client.
        player.hurtMarked = true;
    }

    @SubscribeEvent
    public static void suffocationOnly(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (AshenSignetItem.activePhaseStack(player).isEmpty()) {
            return;
        }
        // Only in-wall suffocation is cancelled; every other damage type still applies while
        // phasing.
        if (event.getSource().is(DamageTypes.IN_WALL)) {
            event.setCanceled(true);
            player.fallDistance = 0.0F;
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer fresh)) {
            return;
        }
        CompoundTag oldData = event.getOriginal().getPersistentData();
        // Type id 10 is the NBT compound type. The tag is copied only when it exists as a
        // compound, so the anchor survives death and the dimension return.
        if (oldData.contains("WrathPaimonPersistentRiftAnchor", 10)) {
            fresh.getPersistentData().put(
                    "WrathPaimonPersistentRiftAnchor",
                    oldData.getCompound("WrathPaimonPersistentRiftAnchor").copy()
            );
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        INPUT.remove(id);
        LAST_SYNC.remove(id);
    }


    private static boolean collides(ServerLevel level, AABB box) {
        // Any block collision shape overlapping the box counts. The null entity means no
        // entity-specific collision context is applied.
        return level.getBlockCollisions(null, box).iterator().hasNext();
    }

    private static void sync(ServerPlayer player, boolean active) {
        Boolean previous = LAST_SYNC.put(player.getUUID(), active);
        // The first call for a player always sends, because previous is null. After that, only a
        // flip of the active flag sends a packet.
        if (previous == null || previous != active) {
            SpyNetwork.channel().sendTo(new SpyNetwork.RiftPhaseState(active), player);
        }
    }
}
