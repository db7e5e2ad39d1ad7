/*
 * Server event handlers that link players' signet stacks to their moth familiars. A lethal blow
 * can be cancelled by spending value from a bound signet. Kills made by a player, or by a familiar
 * whose binding one player holds, credit the victim's max health as souls to a signet. Death,
 * tossing and logout discard familiars. Damage to a special boss records qualifying players under
 * a participants tag in the boss's persistent data. A credited tag stops any UUID from being paid
 * twice when both the death handler and the leave-level handler run for the same boss. Every 20
 * ticks the player tick re-runs FamiliarManager.ensure for summoned signets.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Mundane gameplay rules and authenticated soul crediting. */
@EventBusSubscriber(modid = "wrathofpaimon")
public final class FamiliarEvents {

    /**
     * Persistent-data key of a compound whose keys are participant UUID strings set to true;
     * azazelDamage and addBossParticipant fill it.
     */
    private static final String BOSS_PARTICIPANTS = "WopFamiliarAzazelParticipants";
    /**
     * Keys of UUID strings already paid for this boss; creditBossParticipants checks it, so a boss
     * that both dies and leaves the level pays each player once.
     */
    private static final String BOSS_CREDITED = "WopFamiliarAzazelCredited";

    private FamiliarEvents() {
    }

    /**
     * LOW priority, so a cancel by a higher-priority handler makes this return; it only acts for a
     * bound signet in REBIRTH mode whose familiar is summoned and can be found after ensure.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void rebirth(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) {
            return;
        }
        ItemStack stack = FamiliarManager.boundSignet(player);
        if (stack.isEmpty()
                || FamiliarSignetItem.mode(stack) != FamiliarSignetItem.Mode.REBIRTH
                || !FamiliarSignetItem.summoned(stack)) {
            return;
        }
        UUID binding = FamiliarSignetItem.binding(stack);
        if (binding == null) {
            return;
        }
        // ensure runs first so that main can find a familiar it has just recreated; if none is
        // found the death goes ahead.
        FamiliarManager.ensure(player, stack);
        MothFamiliarEntity moth = FamiliarManager.main(player.server, binding);
        if (moth == null) {
            return;
        }
        // The cost is three times max health: a player with 20 max health spends 60. If spend
        // reports failure, the death is not cancelled.
        double cost = player.getMaxHealth() * 3.0;
        if (!FamiliarSignetItem.spend(stack, cost)) {
            return;
        }
        event.setCanceled(true);
        // Revives at 35% of max health but never below 1: 20 max health gives 7, and 2 max health
        // gives 1.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.35F));
        // Loops over a copy because removeEffect changes the active-effect collection.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                player.removeEffect(effect.getEffect());
            }
        }
        // Amplifier 4, that is Resistance V, lasting 60 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false, true));
        // Keeps an existing longer invulnerability window; otherwise sets it to 30 ticks.
        player.invulnerableTime = Math.max(player.invulnerableTime, 30);
        player.getInventory().setChanged();
        moth.triggerSpecial(48);
        FamiliarNetwork.sendSpecial(player.serverLevel(), FamiliarNetwork.SpecialKind.REBIRTH, player.getId(),
                moth.getId(), player.position().add(0.0, 1.0, 0.0));
        player.serverLevel().sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(),
                18, 0.55, 0.85, 0.55, 0.055);
        player.serverLevel().sendParticles(ParticleTypes.DRAGON_BREATH, player.getX(), player.getY() + 1.0,
                player.getZ(), 10, 0.42, 0.7, 0.42, 0.018);
    }

    /**
     * LOWEST priority on the Post event, so getNewDamage is the amount actually dealt. Zero-damage
     * hits and the generic-kill and out-of-world damage types do not count as taking part.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void azazelDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide || !CultAzazelBridge.isSpecialBoss(victim)) {
            return;
        }
        if (event.getNewDamage() <= 0.0F || event.getSource().is(DamageTypes.GENERIC_KILL)
                || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        // controller resolves the attacker to a player, either directly or as the single holder of
        // the attacking familiar's binding.
        ServerPlayer controller = controller(victim.level().getServer(), event.getSource().getEntity());
        if (controller == null || controller.isCreative() || controller.isSpectator()
                || FamiliarManager.anySignet(controller).isEmpty()) {
            return;
        }
        // getCompound yields a fresh empty compound when the key is absent, so the tag is written
        // back with put to keep the first participant.
        CompoundTag participants = victim.getPersistentData().getCompound(BOSS_PARTICIPANTS);
        participants.putBoolean(controller.getUUID().toString(), true);
        victim.getPersistentData().put(BOSS_PARTICIPANTS, participants);
    }

    /**
     * LOWEST priority, so a death already cancelled earns no souls. Players, familiars, castle
     * wizards and every entity type in the wrathofpaimon namespace are excluded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void soulCapture(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || victim instanceof Player || victim instanceof MothFamiliarEntity
                || victim instanceof CastleWizardEntity) {
            return;
        }
        ResourceLocation victimId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        if (victimId != null && "wrathofpaimon".equals(victimId.getNamespace())) {
            return;
        }
        // Special bosses use the participant list: the killer is added even if azazelDamage never
        // recorded them, then every participant is credited at once and the normal path is
        // skipped.
        if (CultAzazelBridge.isSpecialBoss(victim)) {
            ServerPlayer killer = controller(victim.level().getServer(), event.getSource().getEntity());
            if (killer != null) {
                addBossParticipant(victim, killer);
            }
            if (victim.level() instanceof ServerLevel level) {
                creditBossParticipants(level, victim);
            }
            return;
        }

        ServerPlayer controller = controller(victim.level().getServer(), event.getSource().getEntity());
        if (controller == null || !controller.isAlive()) {
            return;
        }
        ItemStack stack = FamiliarManager.anySignet(controller);
        if (stack.isEmpty()) {
            return;
        }
        // Only a kill by the player's own hand is a quest kill; a familiar's kill still adds souls
        // but gives neither the powerful mark nor the cult-kill mark.
        boolean directPlayerKill = event.getSource().getEntity() instanceof ServerPlayer;
        creditNormalSoul(controller, stack, victim, directPlayerKill);
    }

    /**
     * Covers a boss that leaves the level once CultAzazelBridge reports its discard finished; the
     * credited tag stops a second payout if the death path already ran.
     */
    @SubscribeEvent
    public static void azazelRemoved(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity victim)
                || !CultAzazelBridge.isSpecialBoss(victim)
                || !CultAzazelBridge.finishedDiscard(victim)) {
            return;
        }
        creditBossParticipants(level, victim);
    }

    /**
     * Same eligibility as azazelDamage: the player is neither creative nor spectator and carries a
     * signet somewhere.
     */
    private static void addBossParticipant(LivingEntity victim, ServerPlayer player) {
        if (player.isCreative() || player.isSpectator() || FamiliarManager.anySignet(player).isEmpty()) {
            return;
        }
        CompoundTag participants = victim.getPersistentData().getCompound(BOSS_PARTICIPANTS);
        participants.putBoolean(player.getUUID().toString(), true);
        victim.getPersistentData().put(BOSS_PARTICIPANTS, participants);
    }

    private static void creditBossParticipants(ServerLevel level, LivingEntity victim) {
        CompoundTag participants = victim.getPersistentData().getCompound(BOSS_PARTICIPANTS);
        if (participants.isEmpty()) {
            return;
        }
        CompoundTag credited = victim.getPersistentData().getCompound(BOSS_CREDITED);
        // Skips keys already credited, keys that fail UUID parsing, offline, dead or spectating
        // players, and players with no signet; skipped keys stay uncredited, so a later call can
        // still pay them.
        for (String key : participants.getAllKeys()) {
            if (credited.getBoolean(key)) {
                continue;
            }
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player == null || !player.isAlive() || player.isSpectator()) {
                continue;
            }
            ItemStack stack = FamiliarManager.anySignet(player);
            if (stack.isEmpty()) {
                continue;
            }
            // Marked before crediting, so the key counts as paid even when creditBossSoul returns
            // early on an empty boss id.
            credited.putBoolean(key, true);
            creditBossSoul(player, stack, victim);
        }
        // Written back because getCompound may have returned a detached new compound.
        victim.getPersistentData().put(BOSS_CREDITED, credited);
    }

    /**
     * Souls equal the victim's max health, clamped at zero. A quest kill above 200 marks the
     * signet powerful: 250 does, 200 does not. refreshStage runs last so it sees every addition.
     */
    private static void creditNormalSoul(ServerPlayer controller, ItemStack stack, LivingEntity victim,
            boolean questKill) {
        double hp = Math.max(0.0, victim.getMaxHealth());
        FamiliarSignetItem.addSouls(stack, hp);
        if (questKill && hp > 200.0) {
            FamiliarSignetItem.markPowerful(stack);
        }
        if (questKill && CultAzazelBridge.isCultCombatMob(victim)) {
            FamiliarSignetItem.addCultKill(stack);
        }
        FamiliarSignetItem.refreshStage(stack);
        syncAndFx(controller, stack, victim);
    }

    /**
     * Unlike the normal path, every participant earns the powerful mark without a direct kill; an
     * empty boss id credits nothing.
     */
    private static void creditBossSoul(ServerPlayer controller, ItemStack stack, LivingEntity victim) {
        String bossId = CultAzazelBridge.specialBossId(victim);
        if (bossId.isEmpty()) {
            return;
        }
        double hp = Math.max(0.0, victim.getMaxHealth());
        FamiliarSignetItem.addSouls(stack, hp);
        if (hp > 200.0) {
            FamiliarSignetItem.markPowerful(stack);
        }
        FamiliarSignetItem.markBossSoul(stack, bossId);
        FamiliarSignetItem.refreshStage(stack);
        syncAndFx(controller, stack, victim);
    }

    /**
     * Marks the inventory changed and broadcasts the menu so the client sees the updated stack.
     * The soul effect aims at the player's chest height, or at 45% of a found familiar's height;
     * the moth plays special 52 only when nothing rides it. The effect is sent only when victim
     * and player share a level.
     */
    private static void syncAndFx(ServerPlayer controller, ItemStack stack, LivingEntity victim) {
        controller.getInventory().setChanged();
        controller.containerMenu.broadcastChanges();
        Vec3 target = controller.position().add(0.0, 1.1, 0.0);
        int targetEntity = controller.getId();
        if (FamiliarSignetItem.isBound(stack) && FamiliarSignetItem.summoned(stack)) {
            UUID binding = FamiliarSignetItem.binding(stack);
            if (binding != null) {
                FamiliarManager.ensure(controller, stack);
                MothFamiliarEntity moth = FamiliarManager.main(controller.server, binding);
                if (moth != null) {
                    target = moth.position().add(0.0, moth.getBbHeight() * 0.45, 0.0);
                    targetEntity = moth.getId();
                    if (!moth.isVehicle()) {
                        moth.triggerSpecial(52);
                    }
                }
            }
        }
        if (victim.level() instanceof ServerLevel level && controller.serverLevel() == level) {
            FamiliarNetwork.sendSoulFx(level, victim, targetEntity, target);
        }
    }

    /**
     * Returns a player source even when server is null. A familiar source maps to the one player
     * holding its binding, or null when nobody or more than one player holds it; every other
     * source gives null.
     */
    private static ServerPlayer controller(MinecraftServer server, Entity source) {
        if (source instanceof ServerPlayer player) {
            return player;
        }
        if (server == null) {
            return null;
        }
        if (source instanceof MothFamiliarEntity moth && moth.binding() != null) {
            var holder = FamiliarManager.uniqueHolder(server, moth.binding());
            return holder == null ? null : holder.player();
        }
        return null;
    }

    /**
     * Although receiveCanceled is set, a cancelled event returns at once, so a death cancelled by
     * rebirth keeps its familiar; otherwise every bound signet is unsummoned and its familiars
     * discarded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void playerDeathDismiss(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!(stack.getItem() instanceof FamiliarSignetItem) || !FamiliarSignetItem.isBound(stack)) {
                continue;
            }
            UUID binding = FamiliarSignetItem.binding(stack);
            FamiliarSignetItem.setSummoned(stack, false);
            if (binding != null) {
                FamiliarManager.dismiss(player.server, binding);
            }
        }
        player.getInventory().setChanged();
    }

    /**
     * Runs every 20th player tick for each bound, summoned signet; ensure itself checks cooldown
     * and ownership.
     */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 0) {
            return;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (FamiliarSignetItem.isBound(stack) && FamiliarSignetItem.summoned(stack)) {
                FamiliarManager.ensure(player, stack);
            }
        }
    }

    /**
     * A tossed signet is unsummoned whether or not it is bound; its familiars are discarded only
     * when the thrower is a server player.
     */
    @SubscribeEvent
    public static void toss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().getItem();
        if (!(stack.getItem() instanceof FamiliarSignetItem)) {
            return;
        }
        UUID binding = FamiliarSignetItem.binding(stack);
        FamiliarSignetItem.setSummoned(stack, false);
        if (binding != null && event.getPlayer() instanceof ServerPlayer player) {
            FamiliarManager.dismiss(player.server, binding);
        }
    }

    /**
     * Discards familiars for every binding in the inventory but leaves the summoned flag set, so
     * the tick handler's ensure can recreate them later.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            UUID binding = FamiliarSignetItem.binding(stack);
            if (binding != null) {
                FamiliarManager.dismiss(player.server, binding);
            }
        }
    }
}
