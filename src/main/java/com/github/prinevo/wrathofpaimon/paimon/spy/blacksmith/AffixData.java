/*
 * Holds one rolled affix for an item and writes it to, or restores it from, the stack's mod data
 * under KEY. The entry is a versioned compound of affix id, rarity name, power and a per-roll
 * UUID.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.paimon.PortItemData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record AffixData(Affix affix, ForgeRarity rarity, double power, UUID instance) {
    public static final String KEY = "WrathOfPaimonAffix";
    public void write(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", 1);
        tag.putString("Id", affix.id());
        tag.putString("Rarity", rarity.name());
        tag.putDouble("Power", power);
        tag.putUUID("Instance", instance);
        PortItemData.update(stack, wop -> wop.put(KEY, tag));
    }

    public static AffixData read(ItemStack stack) {
        // Tag type 10 is an NBT compound, so the stack must carry a compound under KEY.
        if (stack.isEmpty() || PortItemData.read(stack) == null || !PortItemData.read(stack).contains(KEY, 10)) return null;
        CompoundTag tag = PortItemData.read(stack).getCompound(KEY);
        Affix affix = Affixes.byId(tag.getString("Id"));
        double power = tag.getDouble("Power");
        // Unknown ids, affixes that no longer accept this stack, other versions, a missing
        // instance, and non-finite or non-positive power all read as no affix.
        if (affix == null || !affix.accepts(stack) || tag.getInt("Version") != 1 || !tag.hasUUID("Instance") || !Double.isFinite(power) || power <= 0) return null;
        // An unknown rarity name makes valueOf throw, which also yields null. Power above 0.75 is
        // clamped to the same cap Affixes.roll applies.
        try { return new AffixData(affix, ForgeRarity.valueOf(tag.getString("Rarity")), Math.min(0.75, power), tag.getUUID("Instance")); }
        catch (IllegalArgumentException ignored) { return null; }
    }
}
