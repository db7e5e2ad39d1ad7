/*
 * Draws an impaled player as two GeckoLib passes, spear then corpse, each with its own model for
 * the given variation. Both passes share one pose tilted by pseudo-random angles fixed per block
 * position, so each copy leans differently but steadily from frame to frame.
 */
package com.github.prinevo.wrathofpaimon.client.renderer;

import com.github.prinevo.wrathofpaimon.block.entity.AbstractImpaledPlayerBlockEntity;
import com.github.prinevo.wrathofpaimon.client.model.ImpaledPlayerCorpseModel;
import com.github.prinevo.wrathofpaimon.client.model.ImpaledPlayerSpearModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.RandomSource;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class ImpaledPlayerRenderer<T extends AbstractImpaledPlayerBlockEntity> implements BlockEntityRenderer<T> {
    private final GeoBlockRenderer<T> spearRenderer;
    private final GeoBlockRenderer<T> corpseRenderer;

    public ImpaledPlayerRenderer(BlockEntityRendererProvider.Context context, int variation) {
        this.spearRenderer = new GeoBlockRenderer<>(new ImpaledPlayerSpearModel<>(variation));
        this.corpseRenderer = new GeoBlockRenderer<>(new ImpaledPlayerCorpseModel<>(variation));
    }

    @Override
    public void render(
        T blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay) {
        // Seeding from the packed block position makes the two tilts the same on every frame and
        // every client for a given block.
        RandomSource random = RandomSource.create(blockEntity.getBlockPos().asLong());
        // nextFloat is in [0,1), so each tilt falls in [-25, 25) degrees; a draw of 0.9 gives 0.4
        // * 50 = 20 degrees.
        float tiltX = (random.nextFloat() - 0.5f) * 50f;
        float tiltZ = (random.nextFloat() - 0.5f) * 50f;
        poseStack.pushPose();
        // Moving to the bottom centre first makes both rotations pivot there, so the base stays
        // put while the top leans; the later translate undoes the offset.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.XP.rotationDegrees(tiltX));
        poseStack.mulPose(Axis.ZP.rotationDegrees(tiltZ));
        poseStack.translate(-0.5, 0.0, -0.5);
        this.spearRenderer.render(
            blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        this.corpseRenderer.render(
            blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        // Popping restores the stack so the tilt does not carry over into other rendering.
        poseStack.popPose();
    }

    @Override
    public int getViewDistance() {
        // Keeps drawing these up to 64 blocks away.
        return 64;
    }
}
