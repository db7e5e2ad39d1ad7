/*
 * Cancels the structure block renderer's invisible-block overlay when StructureLimits.expanded
 * accepts the structure's size and position and the volume exceeds 110592 cells; other structures
 * render as usual.
 */
package com.github.prinevo.wrathofpaimon.finish.mixin.client;

import com.github.prinevo.wrathofpaimon.finish.StructureLimits;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.StructureBlockRenderer;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureBlockRenderer.class)
public abstract class LargeStructureRendererMixin {
    @Inject(method = "renderInvisibleBlocks", at = @At("HEAD"), cancellable = true)
    private void wop$skipHugeAirOverlay(StructureBlockEntity block, MultiBufferSource buffers, PoseStack pose, CallbackInfo ci) {
        Vec3i size = block.getStructureSize();
        // Structures that expanded rejects return here and keep the overlay, whatever their
        // volume.
        if (!StructureLimits.expanded(size, block.getStructurePos())) return;
        // Multiplying as long keeps a large volume from overflowing int; e.g. 64 × 64 × 64 =
        // 262144 cells, which is over the limit, so the overlay is skipped.
        long cells = (long) size.getX() * size.getY() * size.getZ();
        if (cells > 110592L) ci.cancel();
    }
}
