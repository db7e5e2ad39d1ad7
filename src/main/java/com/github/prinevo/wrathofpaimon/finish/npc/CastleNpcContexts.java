/*
 * Keeps a server-wide index of castle scopes keyed by UUID, each with a dimension and bounding
 * box, plus the set of reported scopes and the scopes tied to the global spy and smith data.
 * forEntity resolves an NPC's scope and stamps it into the entity's persistent data, so later
 * lookups read the tag. select stores that scope on the player as the active castle, and current
 * reads it back. register marks as legacy the castle whose box contains the global SpySavedData
 * home. An operator command can assign the legacy Smith records to the player's selected castle.
 */
package com.github.prinevo.wrathofpaimon.finish.npc;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpySavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeSavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class CastleNpcContexts extends SavedData {
    public static final String SCOPE = "WopCastleScope";
    public static final String BOUNDS = "WopCastleBounds";
    private static final String ACTIVE = "WopActiveCastle";
    /**
     * Returned by current when the player has no active selection.
     */
    private static final UUID UNASSIGNED = new UUID(0, 0);
    private record Castle(UUID id, String dimension, BoundingBox bounds) {}
    /**
     * Insertion-ordered, so scopes() and save list castles in the order they were registered.
     */
    private final Map<UUID, Castle> castles = new LinkedHashMap<>();
    private final Set<UUID> reported = new LinkedHashSet<>();
    /**
     * Castle holding the global SpySavedData home; set once in register or restored in load.
     */
    private UUID legacy;
    private UUID legacySmith;

    public static CastleNpcContexts get(MinecraftServer server) {
        // Stored in the overworld's data storage, so every dimension shares one index; a missing
        // save produces an empty one.
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(
                CastleNpcContexts::new, (tag, registries) -> load(tag)), "wrathofpaimon_castle_npc_contexts");
    }

    public static UUID identity(String dimension, BoundingBox box) {
        // Name-based UUID over the dimension and all six coordinates, so the same box in the same
        // dimension always maps to the same scope, across calls and across restarts.
        return UUID.nameUUIDFromBytes(("wop_castle:" + dimension + ":" + box.minX() + ":" + box.minY()
                + ":" + box.minZ() + ":" + box.maxX() + ":" + box.maxY() + ":" + box.maxZ()).getBytes(StandardCharsets.UTF_8));
    }

    public static int[] coordinates(BoundingBox b) {
        return new int[] {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
    }

    private static BoundingBox bounds(CompoundTag tag) {
        // A missing or malformed tag gives an array whose length is not six, and then the method
        // returns null instead of a box.
        int[] a = tag.getIntArray(BOUNDS);
        return a.length == 6 ? new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]) : null;
    }

    public static void stamp(CompoundTag data, UUID id, BoundingBox box) {
        data.putUUID(SCOPE, id);
        data.putIntArray(BOUNDS, coordinates(box));
    }
    public static boolean tagged(Entity entity) { return entity.getPersistentData().hasUUID(SCOPE); }
    public static void inherit(Entity npc, BlockEntity marker) {
        if (marker == null) return;
        CompoundTag data = marker.getPersistentData();
        BoundingBox box = bounds(data);
        // The marker's scope is copied only when both the scope and the bounds are present;
        // forEntity then registers it, or resolves a scope itself if the NPC is still untagged.
        if (data.hasUUID(SCOPE) && box != null)
            stamp(npc.getPersistentData(), data.getUUID(SCOPE), box);
        forEntity(npc);
    }

    private void register(MinecraftServer server, UUID id, String dimension, BoundingBox box) {
        // For an already known id, the box stored first is kept.
        if (!castles.containsKey(id)) { castles.put(id, new Castle(id,dimension,box)); setDirty(); }
        SpySavedData old = SpySavedData.get(server);
        // Runs only until legacy is set: the first registered castle in the same dimension whose
        // box contains the old spy home claims it, and a REPORTED story carries over into the
        // reported set.
        if (legacy == null && old.home() != null && dimension.equals(old.dimension()) && box.isInside(old.home())) {
            legacy = id; if (legacySmith == null) legacySmith = id; setDirty();
            if (old.story().world()==SpyStory.WorldState.REPORTED) reported(server, id, true);
        }
    }

    public static UUID forEntity(Entity entity) {
        // Scopes live in server saved data, so an entity in a client level is rejected.
        if (!(entity.level() instanceof ServerLevel level)) throw new IllegalStateException("Castle NPC context requires server level");
        CastleNpcContexts index = get(level.getServer()); CompoundTag tag = entity.getPersistentData();
        String dimension = level.dimension().location().toString();
        // Already-stamped entities return their stored id; registering again puts the castle back
        // if the index lacks it.
        if (tag.hasUUID(SCOPE)) {
            UUID id = tag.getUUID(SCOPE); BoundingBox box = bounds(tag);
            if (box != null) index.register(level.getServer(), id, dimension, box);
            return id;
        }

        BoundingBox box = null; UUID id = null; Castle nearest=null; double distance=Double.MAX_VALUE;
        // Among registered castles in this dimension that contain the entity, this picks the one
        // whose centre is closest; e.g. with overlapping boxes centred 10 and 40 blocks away,
        // squared distances of 100 and 1600 select the first.
        for (Castle c : index.castles.values()) if (c.dimension.equals(dimension) && c.bounds.isInside(entity.blockPosition())) {
            double d=c.bounds.getCenter().distSqr(entity.blockPosition()); if (d<distance){nearest=c;distance=d;}
        }
        if (nearest!=null){id=nearest.id;box=nearest.bounds;}
        if (id == null) {
            var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            // Searches starts in the entity's chunk for this mod's structures whose registry path
            // contains castle, tempel or temple, and takes the first valid one whose box holds the
            // entity.
            for (StructureStart start : level.structureManager().startsForStructure(new ChunkPos(entity.blockPosition()), s -> {
                    var key = registry.getKey(s); String p = key == null ? "" : key.getPath();
                    return key != null && key.getNamespace().equals("wrathofpaimon")
                            && (p.contains("castle") || p.contains("tempel") || p.contains("temple"));
                })) if (start.isValid() && start.getBoundingBox().isInside(entity.blockPosition())) {
                    box = start.getBoundingBox(); id = identity(dimension, box); break;
                }
        }
        if (id == null) {
            SpySavedData old = SpySavedData.get(level.getServer());
            // A squared distance below 65536 means within 256 blocks of the old spy home.
            if (old.home() != null && dimension.equals(old.dimension()) && old.home().distSqr(entity.blockPosition()) < 65536d) {
                // The built box spans 192 blocks each way horizontally, 32 below and 128 above;
                // e.g. a home at (100,64,-50) gives (-92,32,-242) to (292,192,142).
                BlockPos p=old.home(); box=new BoundingBox(p.getX()-192,p.getY()-32,p.getZ()-192,p.getX()+192,p.getY()+128,p.getZ()+192);
                id=identity(dimension,box);
            }
        }
        // As a last resort, the same-shaped box is centred on the entity, so every call ends with
        // an id.
        if (id == null) { BlockPos p=entity.blockPosition(); box=new BoundingBox(p.getX()-192,p.getY()-32,p.getZ()-192,p.getX()+192,p.getY()+128,p.getZ()+192); id=identity(dimension,box); }
        // Stamping the tag sends the next call for this entity down the tagged path above.
        stamp(tag, id, box); index.register(level.getServer(), id, dimension, box); return id;
    }
    public static UUID select(ServerPlayer player, Entity source) {
        // Resolves the source's scope and records it as the player's active castle.
        UUID id=forEntity(source); player.getPersistentData().putUUID(ACTIVE,id); return id;
    }
    public static UUID current(ServerPlayer player) {
        CompoundTag tag=player.getPersistentData(); return tag.hasUUID(ACTIVE)?tag.getUUID(ACTIVE):UNASSIGNED;
    }
    public static boolean legacy(MinecraftServer server, UUID scope) {
        return scope!=null&&scope.equals(get(server).legacy);
    }
    public static boolean legacySmith(MinecraftServer server, UUID scope) {
        return scope!=null&&scope.equals(get(server).legacySmith);
    }
    public static boolean recoverLegacySmith(ServerPlayer player) {
        CastleNpcContexts index=get(player.server); UUID scope=current(player);
        // Fails unless the player's active scope is a registered castle and no castle has claimed
        // the legacy Smith yet.
        if(!index.castles.containsKey(scope)||index.legacySmith!=null)return false;
        ForgeSavedData old=ForgeSavedData.get(player.server),local=ForgeSavedData.get(player.server,scope);
        // Requires global forge data that has jobs or clock entries, and a per-scope ledger that
        // has neither, so existing local records are not overwritten.
        if((old.jobs.players().isEmpty()&&old.clock.snapshot().isEmpty())||!local.jobs.players().isEmpty()||!local.clock.snapshot().isEmpty())
            return false;
        index.legacySmith=scope; index.setDirty(); return true;
    }
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /wop castle recover_legacy_smith for permission level 2 and above;
        // getPlayerOrException makes it fail for sources that are not players, and it returns 1 on
        // success and 0 otherwise.
        event.getDispatcher().register(Commands.literal("wop").requires(s->s.hasPermission(2))
                .then(Commands.literal("castle").then(Commands.literal("recover_legacy_smith").executes(ctx-> {
                    boolean done=recoverLegacySmith(ctx.getSource().getPlayerOrException());
                    if(done)ctx.getSource().sendSuccess(()->Component.literal("Recovered legacy Smith records for the selected castle. Speak to its Smith again."),true);
                    else ctx.getSource().sendFailure(Component.literal("Select an unused castle Smith first. Recovery requires unassigned legacy records and an empty local ledger."));
                    return done?1:0;
                }))));
    }
    public static List<UUID> scopes(MinecraftServer server) { return List.copyOf(get(server).castles.keySet()); }
    public static List<UUID> reportedScopes(MinecraftServer server) {return List.copyOf(get(server).reported);}
    public static void reported(MinecraftServer server, UUID scope, boolean value) {
        // add and remove report whether the set changed, so the data is marked dirty only on a
        // real change; e.g. reporting a scope that is already reported does nothing.
        CastleNpcContexts data=get(server); if(value?data.reported.add(scope):data.reported.remove(scope))data.setDirty();
    }
    @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag old=event.getOriginal().getPersistentData();
        // Copies the active castle selection from the old player entity to its replacement.
        if(old.hasUUID(ACTIVE))event.getEntity().getPersistentData().putUUID(ACTIVE,old.getUUID(ACTIVE));
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Version is always written as 1; the legacy ids are written only when set.
        tag.putInt("Version",1); if(legacy!=null)tag.putUUID("LegacyCastle",legacy); if(legacySmith!=null)tag.putUUID("LegacySmithCastle",legacySmith);
        ListTag list = new ListTag();
        // Reported state is saved as a flag on each castle entry, so only scopes in the castle map
        // keep it.
        for (Castle c : castles.values()) { CompoundTag t=new CompoundTag(); stamp(t,c.id,c.bounds); t.putString("Dimension",c.dimension); t.putBoolean("Reported",reported.contains(c.id)); list.add(t);}
        tag.put("Castles",list); return tag;
    }
    public static CastleNpcContexts load(CompoundTag tag) {
        CastleNpcContexts data=new CastleNpcContexts(); if(tag.hasUUID("LegacyCastle"))data.legacy=tag.getUUID("LegacyCastle");
        // Without a stored LegacySmithCastle, the smith scope falls back to the legacy castle.
        data.legacySmith=tag.hasUUID("LegacySmithCastle")?tag.getUUID("LegacySmithCastle"):data.legacy;
        for(var value : tag.getList("Castles",Tag.TAG_COMPOUND)) { CompoundTag t=(CompoundTag)value; BoundingBox b=bounds(t);
            // Entries that lack a scope or a six-value bounds array are skipped.
            if(t.hasUUID(SCOPE)&&b!=null){UUID id=t.getUUID(SCOPE);data.castles.put(id,new Castle(id,t.getString("Dimension"),b));if(t.getBoolean("Reported"))data.reported.add(id);}}
        return data;
    }
}
