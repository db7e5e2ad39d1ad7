/*
 * Server-wide saved data that keeps a set of block positions, each tagged with its dimension id,
 * in the overworld's data storage under one fixed name. Callers get the single instance through
 * get, add or drop zones with remember and forget, and read a copy through snapshot. Only calls
 * that actually change the set mark it dirty, which is what makes the game write it out through
 * save. On load, the same "Zones" list is read back.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class BookZonePersistenceData extends SavedData {
    /**
     * The dimension is the level's resource location as text, and pos is BlockPos.asLong. Record
     * equality on both fields makes repeated zones collapse into one set entry.
     */
    public record Zone(String dimension, long pos) { }
    /**
     * Insertion order is kept, so snapshot and save list zones in the order they were first
     * remembered.
     */
    private final Set<Zone> zones = new LinkedHashSet<>();

    public static BookZonePersistenceData get(MinecraftServer server) {
        // All dimensions share this one overworld-stored file. The registries argument is ignored
        // by load.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(BookZonePersistenceData::new, (tag, registries) -> load(tag)),
                "wrathofpaimon_cursed_book_zones");
    }

    public boolean remember(ServerLevel level, BlockPos pos) {
        // add returns false for a zone already present, so repeating a call leaves the data clean.
        boolean added = zones.add(new Zone(level.dimension().location().toString(), pos.asLong()));
        if (added) setDirty();
        return added;
    }

    public boolean forget(ServerLevel level, BlockPos pos) {
        boolean removed = zones.remove(new Zone(level.dimension().location().toString(), pos.asLong()));
        if (removed) setDirty();
        return removed;
    }

    public int size() { return zones.size(); }
    /**
     * A fresh list is returned, so callers can change it without touching the stored set.
     */
    public List<Zone> snapshot() { return new ArrayList<>(zones); }
    public void clearAll() {
        if (zones.isEmpty()) return;
        zones.clear();
        setDirty();
    }

    public static BookZonePersistenceData load(CompoundTag tag) {
        BookZonePersistenceData data = new BookZonePersistenceData();
        // Type 10 selects compound entries. A missing or differently typed tag gives an empty
        // list, and so empty data.
        ListTag list = tag.getList("Zones", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag z = list.getCompound(i);
            String dimension = z.getString("Dimension");
            // Entries with a blank dimension are dropped. A missing Pos reads as 0.
            if (!dimension.isBlank()) data.zones.add(new Zone(dimension, z.getLong("Pos")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Zone zone : zones) {
            CompoundTag z = new CompoundTag();
            z.putString("Dimension", zone.dimension());
            z.putLong("Pos", zone.pos());
            list.add(z);
        }
        tag.put("Zones", list);
        return tag;
    }
}
