// Stand-in for the game's level renderer: draws the entities in view through their renderers (and, on a GL context, the ground and their boxes), and gives the light a position is drawn with.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    /** The stand-in has no light engine: every position is in full sky light and no block light. */
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }

    private static final ByteBufferBuilder VERTICES = new ByteBufferBuilder(4096);

    /** The flat world's ground (GL only): the top of the overworld's stone, in 16-block tiles of two greys around the camera. */
    public void renderGround(Level level, PoseStack poseStack, Vec3 eye) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        BufferBuilder builder = new BufferBuilder(VERTICES, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f pose = poseStack.last().pose();
        int tileX = Mth.floor(eye.x / 16.0);
        int tileZ = Mth.floor(eye.z / 16.0);
        float y = (float) (Level.GROUND - eye.y);
        for (int i = tileX - 16; i <= tileX + 16; i++) {
            for (int j = tileZ - 16; j <= tileZ + 16; j++) {
                float x0 = (float) (i * 16 - eye.x);
                float z0 = (float) (j * 16 - eye.z);
                quad(builder, pose, x0, y, z0, x0 + 16, z0 + 16, ((i + j) & 1) == 0 ? 0xFF7A7A7A : 0xFF666666);
            }
        }
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /** A box standing on the pose's origin (GL only): what a model that is not loaded is drawn as. */
    public static void renderBox(PoseStack poseStack, float width, float height, int argb) {
        BufferBuilder builder = new BufferBuilder(VERTICES, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f pose = poseStack.last().pose();
        float w = width / 2.0F;
        float[][] faces = {{-w, 0, -w, w, 0, w}, {-w, height, -w, w, height, w}};
        for (float[] f : faces) {
            quad(builder, pose, f[0], f[1], f[2], f[3], f[5], argb);
        }
        int[][] sides = {{-1, -1, 1, -1}, {1, -1, 1, 1}, {1, 1, -1, 1}, {-1, 1, -1, -1}};
        for (int[] side : sides) {
            float shade = side[0] == side[2] ? 0.8F : 0.6F;
            int rgb = argb & 0xFF000000 | (int) ((argb >> 16 & 255) * shade) << 16 | (int) ((argb >> 8 & 255) * shade) << 8 | (int) ((argb & 255) * shade);
            vertex(builder, pose, side[0] * w, 0, side[1] * w, rgb);
            vertex(builder, pose, side[2] * w, 0, side[3] * w, rgb);
            vertex(builder, pose, side[2] * w, height, side[3] * w, rgb);
            vertex(builder, pose, side[0] * w, 0, side[1] * w, rgb);
            vertex(builder, pose, side[2] * w, height, side[3] * w, rgb);
            vertex(builder, pose, side[0] * w, height, side[1] * w, rgb);
        }
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /** A level quad from (x0, y, z0) to (x1, y, z1) as two triangles. */
    private static void quad(BufferBuilder builder, Matrix4f pose, float x0, float y, float z0, float x1, float z1, int argb) {
        vertex(builder, pose, x0, y, z0, argb);
        vertex(builder, pose, x1, y, z0, argb);
        vertex(builder, pose, x1, y, z1, argb);
        vertex(builder, pose, x0, y, z0, argb);
        vertex(builder, pose, x1, y, z1, argb);
        vertex(builder, pose, x0, y, z1, argb);
    }

    private static void vertex(BufferBuilder builder, Matrix4f pose, float x, float y, float z, int argb) {
        builder.addVertex(pose, x, y, z).setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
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
