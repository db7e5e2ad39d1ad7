// Stand-in for the game's level renderer: draws the entities in view through their renderers, and gives the light a position is drawn with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /** The stand-in has no light engine: every position is in full sky light and no block light. */
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }

    /**
     * Draws each entity whose renderer says the frustum sees it, placed relative to the camera at its position
     * between the last tick and this one. The local player is the camera, so it is not drawn.
     */
    public void renderEntities(Iterable<? extends Entity> entities, Frustum frustum, double camX, double camY, double camZ,
            float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        frustum.prepare(camX, camY, camZ);
        for (Entity entity : entities) {
            if (entity == minecraft.player || !dispatcher.shouldRender(entity, frustum, camX, camY, camZ)) {
                continue;
            }
            double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - camX;
            double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - camY;
            double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - camZ;
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            dispatcher.render(entity, x, y, z, yaw, partialTick, poseStack, bufferSource,
                getLightColor(entity.level(), entity.blockPosition()));
        }
    }
}
