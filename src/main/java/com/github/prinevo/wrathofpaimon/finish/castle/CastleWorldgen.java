/*
 * Hands the castle structure's codec and piece constructor to the game's registries during mod
 * loading. The structure type lets data-driven structure entries decode into CastleStructure, and
 * the piece type lets saved CastlePiece data be rebuilt.
 */
package com.github.prinevo.wrathofpaimon.finish.castle;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

// Registers the castle structure type and its piece type under one id.
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class CastleWorldgen {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "wrathofpaimon",
            "chunked_paimon_castle");

    /**
     * StructureType's single method returns the codec used to decode the structure definition.
     */
    public static final StructureType<CastleStructure> TYPE = () -> CastleStructure.CODEC;
    public static final StructurePieceType PIECE = CastlePiece::new;

    private CastleWorldgen() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent fires once per registry and register only acts when the key matches, so
        // each line takes effect on its own event.
        event.register(Registries.STRUCTURE_TYPE, ID, () -> TYPE);
        event.register(Registries.STRUCTURE_PIECE, ID, () -> PIECE);
    }
}
