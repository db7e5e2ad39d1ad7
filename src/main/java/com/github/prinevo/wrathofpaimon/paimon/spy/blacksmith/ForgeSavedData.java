/*
 * Persists the forge clock and all smith job state as a Minecraft SavedData in the overworld data
 * storage. A castle that CastleNpcContexts marks as legacy uses one shared key; every other castle
 * gets a key with its own UUID appended. load rebuilds the clock from the "Clock" high-water value
 * and the per-player "ReadyAt" anchors. It then replays each "Jobs" entry into SmithJobs through
 * its restore methods, and save writes the same layout back.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class ForgeSavedData extends SavedData {
    /**
     * Not final because load replaces the freshly constructed clock with the restored one.
     */
    public ForgeClock clock = new ForgeClock();
    public final SmithJobs jobs = new SmithJobs();

    public static ForgeSavedData get(MinecraftServer s) {
        // Creates an empty instance when nothing is stored under the shared key yet, and otherwise
        // loads the stored tag.
        return s.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ForgeSavedData::new, (t, p) -> load(t)), "wrathofpaimon_forge_rolls");
    }
    public static ForgeSavedData load(CompoundTag tag) {
        var d = new ForgeSavedData();
        Map<UUID, Long> anchors = new HashMap<>();
        var ps = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < ps.size(); i++) {
            var c = ps.getCompound(i);
            // Entries without a player UUID are skipped.
            if (c.hasUUID("Player")) anchors.put(c.getUUID("Player"), c.getLong("ReadyAt"));
        }
        d.clock = ForgeClock.restore(tag.getLong("Clock"), anchors);
        var jobs = tag.getList("Jobs", Tag.TAG_COMPOUND);
        for (int i = 0; i < jobs.size(); i++) {
            var c = jobs.getCompound(i);
            // A job entry without a player UUID is dropped whole.
            if (!c.hasUUID("Player")) continue;
            var id = c.getUUID("Player");
            d.jobs.restoreRolls(id, c.getInt("RareRolls"));
            for (SmithJobs.Job j : SmithJobs.Job.values()) {
                // Daily jobs are skipped here because they live under the separate "Daily"
                // compound. A missing compound leaves the job at its default AVAILABLE state.
                if (j.daily || !c.contains(j.name(), Tag.TAG_COMPOUND)) continue;
                var ct = c.getCompound(j.name());
                // An unknown step name makes valueOf throw, and the catch then leaves only that
                // job at its default.
                try { d.jobs.restore(id, j, SmithJobs.Step.valueOf(ct.getString("Step")), kills(ct, j)); }
                catch (IllegalArgumentException ignored) {}
            }
            if (c.contains("Daily", Tag.TAG_COMPOUND)) {
                var ct = c.getCompound("Daily");
                try {
                    var j = SmithJobs.Job.valueOf(ct.getString("Job"));
                    // The Daily record rejects a non-daily job name, so a bad job name, a bad
                    // step, or a non-daily job all drop only the daily entry.
                    d.jobs.restoreDaily(id, j, SmithJobs.Step.valueOf(ct.getString("Step")), kills(ct, j), ct.getLong("ReadyAt"));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return d;
    }
    private static Set<UUID> kills(CompoundTag c, SmithJobs.Job j) {
        var k = new HashSet<UUID>(); var ks = c.getList("Kills", Tag.TAG_COMPOUND);
        // Reading stops once j.required distinct ids are collected, so extra saved kills are
        // ignored. A delivery job, which requires 0, reads none.
        for (int i = 0; i < ks.size() && k.size() < j.required; i++) { var x = ks.getCompound(i); if (x.hasUUID("Id")) k.add(x.getUUID("Id")); }
        return k;
    }
    private static CompoundTag progress(SmithJobs.Progress p) {
        // Writes the layout that kills() and the step lookups in load read back.
        var c = new CompoundTag(); c.putString("Step", p.step().name()); var ks = new ListTag();
        p.kills().forEach(k -> { var t = new CompoundTag(); t.putUUID("Id", k); ks.add(t); }); c.put("Kills", ks); return c;
    }
    @Override public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        t.putInt("Version", 3);
        // The clock's high-water value and per-player anchors are stored so ForgeClock.restore can
        // rebuild them on load.
        t.putLong("Clock", clock.highWater());
        var ps = new ListTag();
        clock.snapshot().forEach((id, time) -> { var c = new CompoundTag(); c.putUUID("Player", id); c.putLong("ReadyAt", time); ps.add(c); });
        t.put("Players", ps);
        var js = new ListTag();
        // players() unions every map, so a player who holds only rare rolls or only a daily still
        // gets an entry.
        for (var id : jobs.players()) {
            var c = new CompoundTag();
            c.putUUID("Player", id); c.putInt("RareRolls", jobs.rolls(id));
            // Every non-daily job is written, including ones still AVAILABLE.
            for (var j : SmithJobs.Job.values()) if (!j.daily) c.put(j.name(), progress(jobs.get(id, j)));
            var d = jobs.daily(id);
            if (d != null) { var dc = progress(d.progress()); dc.putString("Job", d.job().name()); dc.putLong("ReadyAt", d.readyAt()); c.put("Daily", dc); }
            js.add(c);
        }
        t.put("Jobs", js);
        return t;
    }
    public static ForgeSavedData get(MinecraftServer s, UUID castle) {
        if (CastleNpcContexts.legacySmith(s, castle)) return get(s);
        return s.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ForgeSavedData::new, (t, p) -> load(t)),
                "wrathofpaimon_forge_rolls_" + castle.toString().replace("-", ""));
    }
    public static ForgeSavedData get(ServerPlayer p) { return get(p.server, CastleNpcContexts.current(p)); }
    /**
     * The entity must be in a ServerLevel, or the cast throws.
     */
    public static ForgeSavedData forEntity(Entity e) { return get(((ServerLevel) e.level()).getServer(), CastleNpcContexts.forEntity(e)); }
}
