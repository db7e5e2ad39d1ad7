/*
 * Finds a server player's affixes and runs their hooks, keeping per-player state between calls.
 * attackStart records swing strength, and hurt later runs attack hooks only for a full-strength
 * direct player hit in that same tick. The player's own damage, successful shield blocks and every
 * player tick reach the matching hooks. Memory objects, keyed by player and roll instance, carry
 * affix state across calls, and all maps are cleared on logout, clone, dimension change and server
 * stop.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class AffixEvents {
    /**
     * Scratch state a roll keeps between calls. The lastHurt default of -10000 matches the value
     * used when LAST_HURT has no entry.
     */
    public static final class Memory { public UUID target; public int count; public long at, ready; public long lastHurt = -10000; public float amount; public double x,z; }
    private record Charge(long tick, float value) {}
    /**
     * Maps player UUID to roll instance UUID to memory, so two items carrying the same affix keep
     * separate memories when swapped.
     */
    private static final Map<UUID, Map<UUID, Memory>> MEMORIES = new HashMap<>();
    /**
     * Swing strength and game tick captured when an attack starts, read back in hurt.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static final Map<UUID, Long> LAST_HURT = new HashMap<>();
    /**
     * True while echo() deals its extra damage, so that damage runs no attack hooks and starts no
     * further echo.
     */
    private static boolean echo;

    public static long now(ServerPlayer p) { return p.server.overworld().getGameTime(); }
    private static Memory memory(ServerPlayer player, AffixData roll) { return MEMORIES.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).computeIfAbsent(roll.instance(), id -> new Memory()); }
    /**
     * Skips the offhand, armor worn in a slot it is not made for, and a main-hand item that fails
     * Affixes.melee. When two pieces share an affix id, the higher power wins (0.30 over 0.25),
     * and LinkedHashMap keeps slot order.
     */
    private static List<AffixData> equipped(ServerPlayer player) {
        Map<String, AffixData> unique = new LinkedHashMap<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.OFFHAND) continue;
            ItemStack stack = player.getItemBySlot(slot);
            if (slot != EquipmentSlot.MAINHAND && (!(stack.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot)) continue;
            if (slot == EquipmentSlot.MAINHAND && !Affixes.melee(stack)) continue;
            AffixData roll = AffixData.read(stack);
            if (roll != null) unique.merge(roll.affix().id(), roll, (a, b) -> a.power() >= b.power() ? a : b);
        }
        return List.copyOf(unique.values());
    }

    /**
     * Records the strength before the hit lands, so hurt can tell a full swing from a spammed one.
     */
    @SubscribeEvent public static void attackStart(AttackEntityEvent e) { if (e.getEntity() instanceof ServerPlayer p) CHARGES.put(p.getUUID(), new Charge(now(p), p.getAttackStrengthScale(0.5F))); }

    public static void hurt(AffixHurtEvent e) {
        if (e.getAmount() <= 0 || e.getEntity().level().isClientSide) return;
        if (!echo && e.getSource().getDirectEntity() instanceof ServerPlayer p && e.getSource().is(DamageTypes.PLAYER_ATTACK)) {
            Charge charge = CHARGES.get(p.getUUID());
            // A charge from an earlier tick or below 0.9 runs no attack hooks.
            if (charge != null && charge.tick == now(p) && charge.value >= 0.9F) for (var roll : equipped(p)) roll.affix().attack(p, roll, memory(p, roll), e);
        }
        if (e.getEntity() instanceof ServerPlayer p) {
            for (var roll : equipped(p)) {
                Memory memory = memory(p, roll);
                // Each hook sees the previous hurt time as lastHurt, which is then set to now.
                // LAST_HURT itself updates only after the loop, so every roll sees the same
                // earlier time.
                memory.lastHurt = LAST_HURT.getOrDefault(p.getUUID(), -10000L);
                roll.affix().hurt(p, roll, memory, e);
                memory.lastHurt = now(p);
            }
            LAST_HURT.put(p.getUUID(), now(p));
        }
    }

    /**
     * Only uncancelled blocks that stopped a positive amount of damage reach the block hooks.
     */
    @SubscribeEvent public static void block(LivingShieldBlockEvent e) { if (e.getEntity() instanceof ServerPlayer p && e.getBlocked() && !e.isCanceled() && e.getBlockedDamage() > 0) for (var roll : equipped(p)) roll.affix().block(p, roll, memory(p, roll), e); }
    /**
     * The extra playerAttack damage re-enters hurt(), where the set flag skips attack hooks. The
     * finally block resets the flag even if hurt throws.
     */
    public static void echo(ServerPlayer p, LivingEntity target, float amount) { if (echo) return; echo = true; try { target.hurt(p.damageSources().playerAttack(p), amount); } finally { echo = false; } }
    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        var active = equipped(p);
        Set<UUID> ids = new HashSet<>();
        for (var roll : active) {
            ids.add(roll.instance());
            Memory memory = memory(p, roll);
            memory.lastHurt = LAST_HURT.getOrDefault(p.getUUID(), -10000L);
            roll.affix().tick(p, roll, memory);
        }
        Map<UUID, Memory> memories = MEMORIES.get(p.getUUID());
        // Memories of rolls no longer equipped lose their target, time and count, but are removed
        // only once their ready tick has passed, so a pending cooldown survives a brief unequip.
        if (memories != null) memories.entrySet().removeIf(entry -> {
            if (ids.contains(entry.getKey())) return false;
            Memory memory = entry.getValue();
            memory.target = null; memory.at = 0; memory.count = 0;
            return memory.ready <= now(p);
        });
        // Every 200 player ticks, passes the current wall-clock millis to the forge saved data's
        // clock and marks the data dirty so it is saved.
        if (p.tickCount % 200 == 0) { var data = ForgeSavedData.get(p.server); data.clock.now(System.currentTimeMillis()); data.setDirty(); }
    }

    /**
     * Drops all state for one player, so memories and the last hurt time start fresh.
     */
    private static void clear(UUID id) { MEMORIES.remove(id); CHARGES.remove(id); LAST_HURT.remove(id); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clear(e.getEntity().getUUID()); }
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { clear(e.getEntity().getUUID()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clear(e.getEntity().getUUID()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { MEMORIES.clear(); CHARGES.clear(); LAST_HURT.clear(); echo = false; }
    /**
     * Closes open forge menus before the server goes down.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { for (ServerPlayer player : e.getServer().getPlayerList().getPlayers()) if (player.containerMenu instanceof ForgeMenu) player.closeContainer(); }
}
