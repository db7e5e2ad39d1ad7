/*
 * Persisted spy-quest state for one castle: per-player story progress, the last boss encounter and
 * its result, and the claimed spy's identity, home, facing and dimension. Records live in
 * overworld data storage, either as one shared legacy record or as one file per castle UUID.
 * get(server, castle) sends legacy castles to the shared one. Mutators call setDirty so storage
 * writes them. save always writes version 2, and load accepts versions 1 and 2.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SpySavedData extends SavedData {
    public enum EncounterResult {
        UNRESOLVED,
        SPARED,
        ABANDONED,
        DEFEATED
    }

    /**
     * Paired with encounter: both are saved only when encounter is set, and resetStory resets both
     * together.
     */
    private EncounterResult result = EncounterResult.UNRESOLVED;
    private SpyStory story = new SpyStory();
    /**
     * spy, home, yaw and dimension are set together by claim or load and cleared together, so a
     * null home means no spy is claimed.
     */
    private UUID spy;
    private BlockPos home;
    private float yaw;
    private String dimension;
    private UUID encounter;

    public static SpySavedData get(MinecraftServer server) {
        // Shared legacy record under a single fixed name. The registries argument is unused by
        // load.
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(SpySavedData::new, (tag, registries) -> load(tag)), "wrathofpaimon_castle_spy");
    }
    public SpyStory story() { return story; }
    public UUID spy() { return spy; }
    public BlockPos home() { return home; }
    public float yaw() { return yaw; }
    public String dimension() { return dimension; }

    public UUID encounter() { return encounter; }
    public EncounterResult encounterResult() { return result; }
    public void encounter(UUID boss, EncounterResult result) {
        this.encounter = boss;
        this.result = result;
        setDirty();
    }

    /**
     * Horizontal check only, measured from the home block's centre: Y is ignored and the dimension
     * id string must match. Example: home at 0,0 and an entity at x=100.5, z=90.5 gives
     * 100²+90²=18100, which exceeds 16384, so it is not observing.
     */
    public boolean observedBy(net.minecraft.world.entity.Entity entity) {
        return home != null
                && entity.level().dimension().location().toString().equals(dimension)
                && Math.pow(entity.getX() - home.getX() - 0.5, 2)
                        + Math.pow(entity.getZ() - home.getZ() - 0.5, 2)
                        < 128.0 * 128.0;
    }

    /** Clears the recorded spy claim. */
    public void clearSpyClaim() {
        spy = null;
        home = null;
        dimension = null;
        yaw = 0;
        setDirty();
    }

    public void resetPlayer(java.util.UUID player) {
        if (story.forget(player)) setDirty();
    }

    /** Wipes this castle's quest state. Does not remove the entity. */
    public void resetStory() {
        story = new SpyStory();
        encounter = null;
        result = EncounterResult.UNRESOLVED;
        setDirty();
    }
    /**
     * The first claim wins. Later spies leave the stored identity and home unchanged and still get
     * true back.
     */
    public boolean claim(CastleSpyEntity entity) {
        if (spy != null) return true;
        spy = entity.getUUID(); home = entity.blockPosition(); yaw = entity.getYRot(); dimension = entity.level().dimension().location().toString(); setDirty(); return true;
    }

    public static SpySavedData load(CompoundTag tag) {
        int version = tag.getInt("Version");
        // Any other version throws rather than loading partial data. Enum valueOf calls below also
        // throw on unknown names.
        if (version < 1 || version > 2) throw new IllegalStateException("Unsupported castle spy save version");
        SpySavedData data = new SpySavedData();
        java.util.HashMap<UUID, SpyStory.Progress> players = new java.util.HashMap<>();
        ListTag list = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.getCompound(i);
            UUID id = p.getUUID("Player");
            SpyStory.Progress progress = new SpyStory.Progress(
                    version == 1 && "COMPLETED_CULT".equals(p.getString("Step"))
                            ? SpyStory.Step.LEGACY_REWARDED
                            : SpyStory.Step.valueOf(p.getString("Step")),
                    SpyStory.Mercy.valueOf(p.getString("Mercy")),
                    p.hasUUID("Paimon") ? p.getUUID("Paimon") : null,
                    SpyStory.Departure.valueOf(p.getString("Departure")),
                    p.getInt("CultReputation"),
                    p.getInt("PaimonFavor"),
                    p.getLong("SignetReadyAt"));
            // A player listed twice aborts the load rather than letting one entry silently replace
            // the other.
            if (players.put(id, progress) != null) throw new IllegalStateException("Duplicate spy player record");
        }
        if (tag.hasUUID("Encounter")) {
            data.encounter = tag.getUUID("Encounter");
            data.result = EncounterResult.valueOf(tag.getString("EncounterResult"));
        }
        data.story = SpyStory.restore(SpyStory.WorldState.valueOf(tag.getString("WorldState")), players);
        if (tag.hasUUID("Spy")) {
            data.spy = tag.getUUID("Spy");
            data.home = BlockPos.of(tag.getLong("Home"));
            data.yaw = tag.getFloat("Yaw");
            // Version 1 kept the dimension inside a nested Castle compound, while version 2 stores
            // it at the top level.
            data.dimension = version == 1 ? tag.getCompound("Castle").getString("Dimension") : tag.getString("Dimension");
        }
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", 2);
        tag.putString("WorldState", story.world().name());
        if (encounter != null) {
            tag.putUUID("Encounter", encounter);
            tag.putString("EncounterResult", result.name());
        }
        ListTag list = new ListTag();
        story.snapshot().forEach((id, value) -> {
            CompoundTag p = new CompoundTag();
            p.putUUID("Player", id); p.putString("Step", value.step().name()); p.putString("Mercy", value.mercy().name());
            if (value.paimon() != null) p.putUUID("Paimon", value.paimon());
            p.putString("Departure", value.departure().name()); p.putInt("CultReputation", value.cultReputation());
            p.putInt("PaimonFavor", value.paimonFavor()); p.putLong("SignetReadyAt", value.signetReadyAt());
            list.add(p);
        });
        tag.put("Players", list);
        // home and dimension are written without null checks, relying on claim and load always
        // setting them together with spy.
        if (spy != null) { tag.putUUID("Spy", spy); tag.putLong("Home", home.asLong()); tag.putFloat("Yaw", yaw); tag.putString("Dimension", dimension); }
        return tag;
    }

    /**
     * Per-castle record, named from the castle UUID with its dashes removed. Castles that
     * CastleNpcContexts marks legacy share the single record instead.
     */
    public static SpySavedData get(MinecraftServer server, UUID castle) {
        if (com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.legacy(server, castle)) {
            return get(server);
        }
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(SpySavedData::new, (tag, registries) -> load(tag)),
                "wrathofpaimon_castle_spy_" + castle.toString().replace("-", ""));
    }
    public static SpySavedData get(net.minecraft.server.level.ServerPlayer player) {
        return get(player.server, com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.current(player));
    }
    /**
     * Casts the entity's level to ServerLevel, so it must only be called on the server side.
     */
    public static SpySavedData forEntity(net.minecraft.world.entity.Entity entity) {
        return get(((net.minecraft.server.level.ServerLevel) entity.level()).getServer(),
                com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts.forEntity(entity));
    }
}
