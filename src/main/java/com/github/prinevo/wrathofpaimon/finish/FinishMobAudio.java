/*
 * Plays the mod's sound cues through WopAudio for its own items and entities: item use, fresh
 * spawns of orbs and cursed books, hurt, death, and periodic movement. Each handler turns the
 * entity type into a kind string, the registry path for this mod's types and empty otherwise, and
 * picks a sound by substring checks on it. Every handler returns early on the client side, and
 * death and item use listen at lowest priority.
 */
package com.github.prinevo.wrathofpaimon.finish;

import com.github.prinevo.wrathofpaimon.WrathOfPaimon;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixHurtEvent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = WrathOfPaimon.MODID)
public final class FinishMobAudio {
    private FinishMobAudio() {}

    /**
     * Example: a type registered as wrathofpaimon:cursed_book gives cursed_book, while a vanilla
     * or other mod's entity gives an empty string, which the handlers treat as not the mod's.
     */
    private static String kind(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && id.getNamespace().equals(WrathOfPaimon.MODID) ? id.getPath() : "";
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void itemHandling(PlayerInteractEvent.RightClickItem event) {
        // Only main-hand uses by server players count, so off-hand uses and client-side events
        // never play a sound.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Block items are skipped, so placing the mod's blocks plays nothing here.
        if (event.getItemStack().getItem() instanceof BlockItem) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (id != null && id.getNamespace().equals(WrathOfPaimon.MODID)) {
            WopAudio.play(player, "item_use", 0.18f, 1.0f, 6);
        }
    }

    @SubscribeEvent
    public static void spawn(EntityJoinLevelEvent event) {
        // Entities reloaded with their chunk also fire this event; skipping them limits the sound
        // to a real spawn.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) {
            return;
        }
        Entity e = event.getEntity();
        String kind = kind(e);
        // Matching is by substring, so any of the mod's types whose path contains poison_orb
        // shares this sound.
        if (kind.contains("poison_orb")) {
            WopAudio.play(e, "moth_orb", 0.36f, 1.1f, 3);
        } else if (kind.contains("cursed_book")) {
            WopAudio.play(e, "book_open", 0.42f, 0.9f, 20);
        }
    }

    // Not subscribed to the bus; called directly with the hurt event.
    public static void hurt(AffixHurtEvent event) {
        // Zero or negative damage plays nothing.
        if (event.getEntity().level().isClientSide || event.getAmount() <= 0.0f) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity e)) {
            return;
        }
        String kind = kind(e);
        // Order matters: book is tested before moth, other mod entities fall to the generic
        // mob_hurt, and foreign entities stay silent.
        if (kind.contains("book")) {
            WopAudio.play(e, "book_hurt", 0.5f, 1.0f, 6);
        } else if (kind.contains("moth")) {
            WopAudio.play(e, "moth_hurt", 0.48f, 1.0f, 6);
        } else if (!kind.isEmpty()) {
            WopAudio.play(e, "mob_hurt", 0.45f, 0.85f, 8);
        }

        // The attacker sound also needs one of the mod's types; a book attacker uses book_lunge,
        // any other uses hit, and the victim's position is passed along.
        Entity attacker = event.getSource().getEntity();
        if (attacker != null && !kind(attacker).isEmpty()) {
            WopAudio.at(attacker, kind(attacker).contains("book") ? "book_lunge" : "hit",
                e.position(), 0.52f, 0.95f, 3);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity e)) {
            return;
        }
        String kind = kind(e);
        // Foreign entities produce nothing, and as in hurt the book check wins over moth, leaving
        // mob_death for the mod's other entities.
        if (e.level().isClientSide || kind.isEmpty()) {
            return;
        }
        WopAudio.play(e, kind.contains("book") ? "book_death"
            : kind.contains("moth") ? "moth_death" : "mob_death", 0.7f, 0.9f, 30);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e)) {
            return;
        }
        // Each entity sounds at most once per 60 ticks, on ticks whose remainder matches its id,
        // so entities stay out of step; floorMod keeps negative ids in 0 to 59, e.g. id 125 plays
        // at ticks 5, 65, 125.
        if (e.level().isClientSide
                || !e.isAlive()
                || e.tickCount % 60 != Math.floorMod(e.getId(), 60)) {
            return;
        }
        String kind = kind(e);
        // A squared speed above 4.0E-4 means moving faster than 0.02 blocks per tick, so still
        // entities stay quiet; moth is checked before cursed_book.
        if (kind.contains("moth") && e.getDeltaMovement().lengthSqr() > 4.0E-4) {
            WopAudio.play(e, "moth_wings", 0.11f, 1.0f, 60);
        } else if (kind.contains("cursed_book") && e.getDeltaMovement().lengthSqr() > 4.0E-4) {
            WopAudio.play(e, "book_flutter", 0.17f, 1.0f, 60);
        }
    }
}
