// Stand-in for the game's structure block renderer: its box outline and invisible-block overlay are pixels only.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

public class StructureBlockRenderer implements BlockEntityRenderer<StructureBlockEntity> {
    public StructureBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(StructureBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        if (blockEntity.getShowAir()) {
            renderInvisibleBlocks(blockEntity, bufferSource, poseStack);
        }
    }

    /**
     * An empty body, so nothing is drawn; the game's renderer draws the structure's invisible
     * blocks here.
     */
    private void renderInvisibleBlocks(StructureBlockEntity blockEntity, MultiBufferSource bufferSource, PoseStack poseStack) {
    }
}
