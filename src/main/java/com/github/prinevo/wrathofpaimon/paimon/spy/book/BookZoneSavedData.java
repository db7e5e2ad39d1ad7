/*
 * Server-wide registry of book zones. It maps a (dimension, origin) key to that zone's
 * BookSpawnCycle, is kept in insertion order, and is stored in the overworld's data storage, so
 * zones in every dimension share one save. A limit of 2048 zones is enforced in add, load and
 * save. Origins beyond ±30,000,000 horizontally or ±4096 vertically are refused by add and skipped
 * by load and save. add and remove mark the data dirty so the game writes it back.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

public final class BookZoneSavedData extends SavedData {

    public static final int MAX_ZONES = 2048;

    public record Key(ResourceLocation dimension, BlockPos origin) {
        public Key {
            // An immutable copy, so a mutable position passed in cannot shift a key already in the
            // map.
            origin = origin.immutable();
        }
    }

    private final Map<Key, BookSpawnCycle> zones = new LinkedHashMap<>();

    public Map<Key, BookSpawnCycle> zones() {
        // The map itself cannot be changed through this view, but the cycles it returns are the
        // live, mutable ones.
        return Collections.unmodifiableMap(zones);
    }

    /**
     * A copied entry list, so callers can iterate while zones are added or removed.
     */
    public List<Map.Entry<Key, BookSpawnCycle>> snapshot() {
        return new ArrayList<>(zones.entrySet());
    }

    public boolean add(final ResourceLocation dimension, final BlockPos pos) {
        if (dimension == null || pos == null || !sane(pos)) return false;
        final Key key = new Key(dimension, pos);
        // Duplicate keys and a full registry return false and leave the map unchanged.
        if (zones.containsKey(key) || zones.size() >= MAX_ZONES) return false;
        zones.put(key, new BookSpawnCycle());
        setDirty();
        return true;
    }

    public boolean remove(final Key key) {
        final boolean removed = zones.remove(key) != null;
        if (removed) setDirty();
        return removed;
    }

    /**
     * A 4 x 4 footprint centred on the origin block's centre, rising 15 blocks. Example: origin
     * (10, 64, 10) gives x and z from 8.5 to 12.5 and y from 64 to 79.
     */
    public static AABB bounds(final BlockPos pos) {
        return new AABB(
                pos.getX() - 1.5D, pos.getY(), pos.getZ() - 1.5D,
                pos.getX() + 2.5D, pos.getY() + 15.0D, pos.getZ() + 2.5D
        );
    }

    public static BookZoneSavedData get(final MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        BookZoneSavedData::new,
                        (tag, registries) -> load(tag)
                ),
                "wrathofpaimon_book_zones"
        );
    }

    public static BookZoneSavedData load(final CompoundTag tag) {
        final BookZoneSavedData data = new BookZoneSavedData();
        final ListTag list = tag.getList("Zones", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size() && data.zones.size() < MAX_ZONES; i++) {
            try {
                final CompoundTag zone = list.getCompound(i);
                final ResourceLocation dimension =
                        ResourceLocation.tryParse(zone.getString("Dimension"));
                if (dimension == null || !zone.contains("Origin", Tag.TAG_LONG))
                    continue;
                final BlockPos origin =
                        BlockPos.of(zone.getLong("Origin"));
                if (!sane(origin)) continue;
                // A missing delay falls back to 40, the same as a new cycle. The BookSpawnCycle
                // constructor clamps out-of-range values.
                final int delay = zone.contains("Delay", Tag.TAG_INT)
                        ? zone.getInt("Delay") : 40;
                // If the saved list repeats a key, the first entry wins.
                data.zones.putIfAbsent(new Key(dimension, origin),
                        new BookSpawnCycle(delay));
            } catch (final RuntimeException ignored) {
                /* A single malformed saved zone must not discard the rest. */
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(
            final CompoundTag tag,
            final HolderLookup.Provider registries
    ) {
        tag.putInt("Version", 2);
        final ListTag list = new ListTag();
        int written = 0;
        for (final Map.Entry<Key, BookSpawnCycle> entry : zones.entrySet()) {
            if (written >= MAX_ZONES) break;
            final Key key = entry.getKey();
            // Zones with an out-of-range origin are dropped from the save and are not counted
            // toward the limit.
            if (!sane(key.origin())) continue;
            final CompoundTag zone = new CompoundTag();
            zone.putString("Dimension", key.dimension().toString());
            zone.putLong("Origin", key.origin().asLong());
            zone.putInt("Delay", entry.getValue().delay());
            list.add(zone);
            written++;
        }
        tag.put("Zones", list);
        return tag;
    }

    private static boolean sane(final BlockPos pos) {
        return Math.abs(pos.getX()) <= 30_000_000
                && Math.abs(pos.getZ()) <= 30_000_000
                && pos.getY() >= -4096
                && pos.getY() <= 4096;
    }
}
