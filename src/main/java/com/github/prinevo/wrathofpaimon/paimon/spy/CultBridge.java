/*
 * An optional link to another mod, reached only through reflection and a registry lookup.
 * available succeeds when both the quota method and the quota item resolve. join marks a player as
 * a cultist, invokes the quota generator and gives one quota item, rolling back the player's
 * cult-owned persistent keys if any step throws. When a cultist player is cloned, those keys and
 * the max-health penalty modifier are copied onto the new player.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class CultBridge {
    private CultBridge() { }

    private static Method quotaMethod() throws ReflectiveOperationException {
        // The method is looked up anew on every call. A missing class or method raises
        // ReflectiveOperationException, which callers catch.
        return Class.forName("com.benji.netherman.QuotaManager").getMethod("generateNewQuota", Player.class);
    }

    public static boolean available() {
        try {
            quotaMethod();
            // An unregistered id can resolve to the item registry's default, so both null and air
            // count as absent.
            return quotaItem() != null && quotaItem() != Items.AIR;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static Item quotaItem() {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("netherman", "quota"));
    }

    public static boolean join(ServerPlayer player) {
        if (!available()) return false;
        CompoundTag tag = player.getPersistentData();
        // An existing cultist counts as success without receiving a second quota item.
        if (tag.getBoolean("AzazelCultist")) return true;
        ItemStack quota = new ItemStack(quotaItem());
        // With a full inventory, getFreeSlot returns -1 and the method refuses before any tag
        // changes.
        if (player.getInventory().getFreeSlot() < 0) return false;
        // The copy preserves the key values from before the flag was set and the quota call ran.
        CompoundTag before = tag.copy();
        try {
            tag.putBoolean("AzazelCultist", true);
            quotaMethod().invoke(null, player);
            // A failed insert throws, so the catch block rolls back the keys as it does for any
            // other failure.
            if (!player.getInventory().add(quota)) throw new IllegalStateException("No inventory room for Cult quota");
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Restore the cult-owned persistent keys to their state before the failed call.
            for (String key : Set.copyOf(tag.getAllKeys())) if (ownedKey(key)) tag.remove(key);
            // Removal comes first and restoring second. Keys added by the failed call disappear,
            // changed keys regain their old values, and keys that are not cult-owned are left
            // alone.
            for (String key : before.getAllKeys()) if (ownedKey(key)) tag.put(key, before.get(key).copy());
            LogUtils.getLogger().error("Cult of Azazel quota integration failed", e);
            return false;
        }
    }

    private static boolean ownedKey(String key) {
        // Matches the cultist flag, the penalty time, and every key starting with "Quota".
        return key.equals("AzazelCultist") || key.startsWith("Quota") || key.equals("AzazelPenaltyTime");
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag old = event.getOriginal().getPersistentData();
        // Only cultists have keys carried over; a non-cultist's keys stay on the old entity.
        if (!old.getBoolean("AzazelCultist")) return;
        for (String key : old.getAllKeys()) if (ownedKey(key)) player.getPersistentData().put(key, old.get(key).copy());
        AttributeInstance previous = event.getOriginal().getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance current = player.getAttribute(Attributes.MAX_HEALTH);
        ResourceLocation penaltyId = ResourceLocation.fromNamespaceAndPath("netherman", "azazel_penalty");
        // The modifier is copied only when the old player had it. It is removed first because
        // adding a modifier whose id is already present throws.
        if (previous != null && current != null && previous.getModifier(penaltyId) != null) {
            current.removeModifier(penaltyId);
            current.addPermanentModifier(previous.getModifier(penaltyId));
        }
    }
}
