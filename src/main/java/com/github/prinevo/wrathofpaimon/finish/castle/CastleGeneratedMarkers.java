/*
 * A structure processor that runs on each block as a template is placed. For five mod marker
 * blocks it sets the boolean property "generated" to true. A scoped instance also copies the
 * block's NBT and writes the castle's identity and bounds into the "NeoForgeData" sub-tag through
 * CastleNpcContexts.stamp. INSTANCE has no scope and only sets the flag; forCastle builds a scoped
 * one.
 */
package com.github.prinevo.wrathofpaimon.finish.castle;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Sets the "generated" flag on castle marker blocks. When scoped to a castle, it also stamps that
 * castle's identity into the block's NeoForgeData NBT, which getPersistentData() loads.
 */
public final class CastleGeneratedMarkers extends StructureProcessor {
    /**
     * Unscoped: scope and bounds are null, so no NBT is written.
     */
    public static final CastleGeneratedMarkers INSTANCE = new CastleGeneratedMarkers(null, null);
    private static final Set<String> MARKERS = Set.of(
            "spy_placement", "blacksmith_placement", "wizard_placement",
            "paimon_placement", "cursed_book_zone");
    /**
     * When null, the NBT stamping is skipped.
     */
    private final UUID scope;
    private final BoundingBox bounds;

    private CastleGeneratedMarkers(final UUID scope, final BoundingBox bounds) {
        this.scope = scope;
        this.bounds = bounds;
    }

    public static CastleGeneratedMarkers forCastle(final String dimension, final BoundingBox bounds) {
        // The identity comes from the dimension and the castle's bounding box, so every chunk of
        // the same castle stamps the same identity.
        return new CastleGeneratedMarkers(CastleNpcContexts.identity(dimension, bounds), bounds);
    }

    @Nullable
    @Override
    public StructureTemplate.StructureBlockInfo process(
            final LevelReader level,
            final BlockPos origin,
            final BlockPos pivot,
            final StructureTemplate.StructureBlockInfo original,
            final StructureTemplate.StructureBlockInfo current,
            final StructurePlaceSettings settings,
            @Nullable final StructureTemplate template) {
        final ResourceLocation id = BuiltInRegistries.BLOCK.getKey(current.state().getBlock());
        // Blocks from other namespaces, or mod blocks outside the marker set, come back unchanged.
        if (id != null && id.getNamespace().equals("wrathofpaimon") && MARKERS.contains(id.getPath())) {
            // Only the first boolean property named "generated" is used; a marker that has none
            // falls through to the unchanged return below.
            for (final var property : current.state().getProperties()) {
                if (property instanceof final BooleanProperty flag && flag.getName().equals("generated")) {
                    CompoundTag nbt = current.nbt();
                    if (scope != null) {
                        // Editing a copy leaves the tag held by the incoming block info untouched.
                        nbt = nbt == null ? new CompoundTag() : nbt.copy();
                        final CompoundTag forge = nbt.getCompound("NeoForgeData");
                        CastleNpcContexts.stamp(forge, scope, bounds);
                        // Put back explicitly, because a missing NeoForgeData gives a tag that is
                        // not attached to nbt.
                        nbt.put("NeoForgeData", forge);
                    }
                    // Without a scope the original NBT, which may be null, is kept as it is.
                    return new StructureTemplate.StructureBlockInfo(current.pos(),
                            current.state().setValue(flag, true), nbt);
                }
            }
            return current;
        }
        return current;
    }

    @Override protected StructureProcessorType<?> getType() {
        return StructureProcessorType.NOP;
    }
}
