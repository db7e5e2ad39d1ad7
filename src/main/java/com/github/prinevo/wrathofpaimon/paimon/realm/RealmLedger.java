/*
 * World-saved ledger held in the overworld's data storage, recording one Entry per realm fight,
 * keyed by boss UUID and kept in insertion order. Each Entry holds the origin dimension and home
 * point, the cell that positions its arena, timers, flags and the member set, and save and load
 * mirror each other through NBT. allocate hands out cells counting up from 1 and wrapping at 6000,
 * skipping those in use.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class RealmLedger extends SavedData {
    public static final class Entry {
        public UUID boss;
        /**
         * A new entry gets a random session; load falls back to the boss UUID when no session was
         * stored.
         */
        public UUID session = UUID.randomUUID();
        public ResourceKey<Level> origin;
        public Vec3 home;
        public float yaw;
        public int cell;
        public int age;
        public int missing;
        public int returnTicks;
        public int deathHold;
        public boolean returning, failed, defeated;
        public final Set<UUID> members = new HashSet<>();
        public final Set<UUID> ready = new HashSet<>();
        public int readyWait;

        /**
         * Arenas sit 4096 blocks apart along x; for example, cell 3 gives (12288, 64, 0).
         */
        public Vec3 center() {
            return new Vec3(cell * 4096.0, 64, 0);
        }

        /**
         * missing, readyWait and the ready set are not written, so after a reload they start at 0
         * or empty.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putUUID("Boss", boss);
            t.putUUID("Session", session);
            t.putString("Origin", origin.location().toString());
            t.putDouble("X", home.x);
            t.putDouble("Y", home.y);
            t.putDouble("Z", home.z);
            t.putFloat("Yaw", yaw);
            t.putInt("Cell", cell);
            t.putInt("Age", age);
            t.putInt("ReturnTicks", returnTicks);
            t.putInt("DeathHold", deathHold);
            t.putBoolean("Returning", returning);
            t.putBoolean("Failed", failed);
            t.putBoolean("Defeated", defeated);
            ListTag list = new ListTag();
            for (UUID id : members) list.add(NbtUtils.createUUID(id));
            t.put("Members", list);
            return t;
        }

        public static Entry load(CompoundTag t) {
            Entry e = new Entry();
            e.boss = t.getUUID("Boss");
            e.session = t.hasUUID("Session") ? t.getUUID("Session") : e.boss;
            e.origin = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(t.getString("Origin")));
            e.home = new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
            e.yaw = t.getFloat("Yaw");
            e.cell = t.getInt("Cell");
            e.age = t.getInt("Age");
            e.returnTicks = t.getInt("ReturnTicks");
            e.deathHold = t.getInt("DeathHold");
            e.returning = t.getBoolean("Returning");
            e.failed = t.getBoolean("Failed");
            e.defeated = t.getBoolean("Defeated");
            // Type 11 is an int array, the form NbtUtils.createUUID writes.
            for (Tag v : t.getList("Members", 11)) e.members.add(NbtUtils.loadUUID(v));
            return e;
        }
    }

    public final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private int nextCell = 1;

    public static RealmLedger get(MinecraftServer server) {
        // Loads the ledger saved as "wrathofpaimon_fallen_realms", or creates an empty one on
        // first use.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(RealmLedger::new, (tag, registries) -> load(tag)), "wrathofpaimon_fallen_realms");
    }

    public int allocate() {
        // Reaching 6000 wraps back to 1. Example: with nextCell 5 and cell 5 in use, 6 is returned
        // and nextCell becomes 7. setDirty is needed because nextCell is saved.
        if (nextCell >= 6000) nextCell = 1;
        while (occupied(nextCell)) nextCell++;
        setDirty();
        return nextCell++;
    }

    private boolean occupied(int cell) {
        return entries.values().stream().anyMatch(e -> e.cell == cell);
    }

    public static RealmLedger load(CompoundTag t) {
        RealmLedger d = new RealmLedger();
        // A missing NextCell reads as 0, so the max makes numbering start at 1.
        d.nextCell = Math.max(1, t.getInt("NextCell"));
        for (Tag v : t.getList("Entries", 10)) {
            Entry e = Entry.load((CompoundTag) v);
            // An entry with a repeated boss UUID replaces the earlier one.
            d.entries.put(e.boss, e);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider registries) {
        t.putInt("NextCell", nextCell);
        ListTag list = new ListTag();
        for (Entry e : entries.values()) list.add(e.save());
        t.put("Entries", list);
        return t;
    }

}
