/*
 * Wraps an in-memory CastleSpawnWardIndex as SavedData stored under a fixed name in each server
 * level's data storage. get returns the existing instance or makes one, decoding saved NBT through
 * load when there is any. add and remove mark the data dirty only when the index actually changed,
 * so unchanged data is not written again. blocks forwards only X and Z, so height never matters.
 */
package com.github.prinevo.wrathofpaimon.paimon.ward;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

// Per-level saved data holding every castle spawn ward anchor of that level.
public final class CastleSpawnWardData extends SavedData {
    private final CastleSpawnWardIndex index = new CastleSpawnWardIndex();

    public static CastleSpawnWardData get(ServerLevel level) {
        // The first factory argument makes an empty instance when nothing is saved under this
        // name, and the second rebuilds one from the stored tag, ignoring registries.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(CastleSpawnWardData::new, (tag, registries) -> load(tag)),
                "wrathofpaimon_castle_spawn_wards");
    }

    public void add(BlockPos pos) {
        // Anchor compares by value, so adding a position already known, e.g. when the same block
        // entity loads again, returns false and leaves the data clean.
        if (index.add(new CastleSpawnWardIndex.Anchor(pos.getX(), pos.getY(), pos.getZ()))) {
            setDirty();
        }
    }

    public void remove(BlockPos pos) {
        if (index.remove(new CastleSpawnWardIndex.Anchor(pos.getX(), pos.getY(), pos.getZ()))) {
            setDirty();
        }
    }

    public boolean blocks(BlockPos pos) {
        return index.blocks(pos.getX(), pos.getZ());
    }

    public static CastleSpawnWardData load(CompoundTag tag) {
        CastleSpawnWardData data = new CastleSpawnWardData();
        // getList yields an empty list when "Wards" is absent, so a fresh or empty tag loads as no
        // anchors.
        for (Tag entry : tag.getList("Wards", Tag.TAG_COMPOUND)) {
            CompoundTag ward = (CompoundTag) entry;
            // Adds straight to the index without setDirty, since the loaded anchors already match
            // what is on disk.
            data.index.add(new CastleSpawnWardIndex.Anchor(
                    ward.getInt("X"), ward.getInt("Y"), ward.getInt("Z")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag wards = new ListTag();
        // anchors() hands back a copy in HashSet order, so the saved list order is not stable
        // between saves.
        for (CastleSpawnWardIndex.Anchor a : index.anchors()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("X", a.x());
            entry.putInt("Y", a.y());
            entry.putInt("Z", a.z());
            wards.add(entry);
        }
        tag.put("Wards", wards);
        return tag;
    }
}
