/*
 * Stores per-player familiar prerequisite flags and per-wizard claims in one SavedData kept on the
 * overworld. Three UUID sets hold the spy, blacksmith and mythic flags, and a string set holds
 * claims. Every mutator marks the data dirty only when a set changes, so repeated marks or claims
 * do not trigger a save. save writes each set as a list of strings, and load rebuilds the sets
 * from those lists.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class FamiliarProgressData extends SavedData {
    /**
     * The key under which the data is kept in the overworld's data storage.
     */
    private static final String NAME = "wrathofpaimon_familiar_progress";

    private final Set<UUID> spyResolved = new HashSet<>();
    private final Set<UUID> blacksmithComplete = new HashSet<>();
    private final Set<UUID> mythicObtained = new HashSet<>();
    // Claims per (wizard, player) pair, keyed "wizardUUID:playerUUID".
    private final Set<String> wizardClaims = new HashSet<>();

    /**
     * Always taken from the overworld, so every dimension shares one instance. It returns the
     * cached instance, reads one through load, or creates an empty one.
     */
    public static FamiliarProgressData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(FamiliarProgressData::new, (tag, regs) -> load(tag)),
                NAME);
    }

    public boolean spyResolved(UUID player) { return spyResolved.contains(player); }
    public boolean blacksmithComplete(UUID player) { return blacksmithComplete.contains(player); }
    public boolean mythicObtained(UUID player) { return mythicObtained.contains(player); }
    /**
     * Checks stored flags only, unlike Status.ready, which also accepts live checks made by
     * refresh.
     */
    public boolean ready(UUID player) {
        return spyResolved(player) && blacksmithComplete(player) && mythicObtained(player);
    }

    public void markSpy(UUID player) {
        if (spyResolved.add(player)) setDirty();
    }

    public void markBlacksmith(UUID player) {
        if (blacksmithComplete.add(player)) setDirty();
    }

    public void markMythic(UUID player) {
        if (mythicObtained.add(player)) setDirty();
    }

    public void markAll(UUID player) {
        markSpy(player);
        markBlacksmith(player);
        markMythic(player);
    }

    public void resetPrerequisites(UUID player) {
        // The non-short-circuit | makes all three removals run; with || the first successful
        // removal would leave the other two flags in place.
        boolean changed = spyResolved.remove(player)
                | blacksmithComplete.remove(player)
                | mythicObtained.remove(player);
        if (changed) setDirty();
    }

    public void resetPlayer(UUID player) {
        resetPrerequisites(player);
        // Keys end in ":" plus the player UUID, so this removes the player's claims across all
        // wizards.
        String suffix = ":" + player;
        if (wizardClaims.removeIf(key -> key.endsWith(suffix))) setDirty();
    }

    private static String claimKey(UUID wizard, UUID player) {
        // For example, a wizard UUID w and a player UUID p give the key "w:p".
        return wizard + ":" + player;
    }

    public boolean claimed(UUID wizard, UUID player) {
        return wizardClaims.contains(claimKey(wizard, player));
    }

    public void claim(UUID wizard, UUID player) {
        if (wizardClaims.add(claimKey(wizard, player))) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("SpyResolved", writeUuidSet(spyResolved));
        tag.put("BlacksmithComplete", writeUuidSet(blacksmithComplete));
        tag.put("MythicObtained", writeUuidSet(mythicObtained));
        ListTag claims = new ListTag();
        for (String key : wizardClaims) claims.add(StringTag.valueOf(key));
        tag.put("WizardClaims", claims);
        return tag;
    }

    /**
     * A missing list tag reads as empty, so data saved before a set existed loads with that set
     * empty. Claim strings are added without checking their format.
     */
    private static FamiliarProgressData load(CompoundTag tag) {
        FamiliarProgressData data = new FamiliarProgressData();
        readUuidSet(tag.getList("SpyResolved", Tag.TAG_STRING), data.spyResolved);
        readUuidSet(tag.getList("BlacksmithComplete", Tag.TAG_STRING), data.blacksmithComplete);
        readUuidSet(tag.getList("MythicObtained", Tag.TAG_STRING), data.mythicObtained);
        ListTag claims = tag.getList("WizardClaims", Tag.TAG_STRING);
        for (int i = 0; i < claims.size(); i++) data.wizardClaims.add(claims.getString(i));
        return data;
    }

    private static ListTag writeUuidSet(Set<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) list.add(StringTag.valueOf(value.toString()));
        return list;
    }

    private static void readUuidSet(ListTag list, Set<UUID> out) {
        for (int i = 0; i < list.size(); i++) {
            // An entry that is not a valid UUID string is skipped, so one bad entry does not stop
            // the rest from loading.
            try { out.add(UUID.fromString(list.getString(i))); }
            catch (IllegalArgumentException ignored) { }
        }
    }
}
