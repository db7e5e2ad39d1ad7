/*
 * Draws the Paimon entity through GeckoLib at 1.75 times its size. The main model is hidden in
 * fireball form or while its teleport cube hides it, and tinted ghost copies and a dialogue bubble
 * are added afterwards. Each ghost copy reuses the parent render with its own offset, scale, yaw
 * and color, bracketed by begin and end calls on PaimonGhostModelClient.
 */
package com.github.prinevo.wrathofpaimon.paimon.client;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonGhostModelClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.movement.PaimonTeleportCubeVfxClient;
import com.github.prinevo.wrathofpaimon.paimon.client.ui.PaimonDialogueClient;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class PaimonRenderer extends GeoEntityRenderer<PaimonEntity> {
    public PaimonRenderer(EntityRendererProvider.Context context) {
        super(context, new PaimonModel());
        withScale(1.75F);
        shadowRadius = 0.65F;
    }

    @Override
    public void render(PaimonEntity boss, float yaw, float partial, PoseStack poses, MultiBufferSource buffers, int light) {
        // In fireball form, or while its teleport cube's fragments fly, the main model is not drawn.
        if (!boss.fireball() && !PaimonTeleportCubeVfxClient.shouldHideModel(boss)) super.render(boss, yaw, partial, poses, buffers, light);
        // During a ghost pass, copies and the speech bubble are not added from inside it.
        if (!PaimonGhostModelClient.renderingGhost()) {
            renderSpectralCopies(boss, partial, poses, buffers);
            PaimonDialogueClient.worldBubble(boss, poses, buffers);
        }
    }

    private void renderSpectralCopies(PaimonEntity boss, float partial, PoseStack poses, MultiBufferSource buffers) {
        List<PaimonGhostModelClient.GhostRender> ghosts = PaimonGhostModelClient.rendersFor(boss, partial);
        if (ghosts.isEmpty()) return;
        // Begin and end bracket the whole batch, and the outer finally ends ghost mode and resets
        // the color even if a copy throws.
        PaimonGhostModelClient.beginGhostRender();
        try {
            for (PaimonGhostModelClient.GhostRender ghost : ghosts) {
                poses.pushPose();
                // The inner finally pops the pose and restores white, opaque color and blending
                // after each copy, so one copy's transform and tint never leak into the next copy
                // or into later renders.
                try {
                    poses.translate(ghost.offset().x, ghost.offset().y, ghost.offset().z);
                    poses.scale(ghost.scale(), ghost.scale(), ghost.scale());
                    RenderSystem.enableBlend();
                    RenderSystem.setShaderColor(ghost.red(), ghost.green(), ghost.blue(), ghost.alpha());
                    // Ghost copies are drawn at full brightness.
                    super.render(boss, ghost.yaw(), partial, poses, buffers, 15728880);
                } finally {
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    RenderSystem.disableBlend();
                    poses.popPose();
                }
            }
        } finally {
            PaimonGhostModelClient.endGhostRender();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Returning zero keeps the model upright on death instead of tipping it over.
     */
    @Override protected float getDeathMaxRotation(PaimonEntity boss) { return 0.0F; }
    @Override public boolean shouldRender(PaimonEntity boss, Frustum frustum, double x, double y, double z) {
        // Squared distances are compared, so the 128-block limit is 16384. The box is widened by
        // 4.2 horizontally and 1.5 vertically, so the boss still renders when only the space
        // beside its hitbox is on screen.
        return boss.distanceToSqr(x, y, z) < 128.0D * 128.0D && frustum.isVisible(boss.getBoundingBox().inflate(4.2D, 1.5D, 4.2D));
    }
}
