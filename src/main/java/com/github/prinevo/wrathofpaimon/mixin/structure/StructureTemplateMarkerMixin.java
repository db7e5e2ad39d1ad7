/*
 * Adds a marker processor to every structure template placement. At the start of
 * StructureTemplate's placeInWorld, the placement settings are checked for a
 * CastleMarkerProcessor, and the shared instance is appended when none is present, so it takes
 * part in that placement.
 */
package com.github.prinevo.wrathofpaimon.mixin.structure;

import com.github.prinevo.wrathofpaimon.paimon.structure.CastleMarkerProcessor;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureTemplate.class)
public abstract class StructureTemplateMarkerMixin {
    @Inject(
        method = {"placeInWorld", "m_230328_"},
        at = @At("HEAD"),
        remap = false,
        require = 1
    )
    private void wrathofpaimon$activateNbtMarkers(
        ServerLevelAccessor level,
        BlockPos origin,
        BlockPos pivot,
        StructurePlaceSettings settings,
        RandomSource random,
        int flags,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // The settings object is mutated and may be reused across placements, so this check keeps
        // the processor from being added twice.
        boolean active = settings.getProcessors().stream()
            .anyMatch(processor -> processor instanceof CastleMarkerProcessor);
        if (!active) {
            settings.addProcessor(CastleMarkerProcessor.INSTANCE);
        }
    }
}
