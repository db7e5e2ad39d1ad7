// Stand-in for GeckoLib's entity renderer: a draw runs the animation controllers, reads the model's files and records the model and texture it draws (on a GL context, as the entity's box; the model's cubes are not drawn).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    /** Ticks a dying entity takes to tip over fully. */
    private static final float DEATH_TICKS = 20.0F;
    /** The colour of the box a model is drawn as on a GL context. */
    private static final int MODEL_BOX = 0xFF2A1420;

    protected final GeoModel<T> model;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight) {
        poseStack.pushPose();
        applyRotations(entity, poseStack, entity.tickCount + partialTick, entityYaw, partialTick);
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        AnimatableManager<T> manager = entity.getAnimatableInstanceCache().getManagerForId(entity.getId());
        manager.process(entity, partialTick, isMoving(entity));
        ResourceLocation texture = getTextureLocation(entity);
        if (model.prepareDraw(entity, manager)) {
            // The buffer the model's vertices would go to; its cubes are not drawn, so none are written.
            bufferSource.getBuffer(model.getRenderType(entity, texture));
            Minecraft.getInstance().drawn(model.getModelResource(entity) + " with " + texture + " at " + entity.getId());
            if (GlStateManager.hasContext()) {
                LevelRenderer.renderBox(poseStack, entity.getBbWidth() / scaleWidth, entity.getBbHeight() / scaleHeight, MODEL_BOX);
            }
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Turns the model to the entity's yaw and tips a dying living entity over. */
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
        if (entity instanceof LivingEntity living && living.deathTime > 0) {
            float progress = Math.min(1.0F, (living.deathTime + partialTick) / DEATH_TICKS);
            poseStack.mulPose(Axis.ZP.rotationDegrees(progress * getDeathMaxRotation(entity)));
        }
    }

    protected float getDeathMaxRotation(T entity) {
        return 90.0F;
    }

    /** Moved sideways since its last tick. */
    protected boolean isMoving(T entity) {
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        return dx * dx + dz * dz > 1.0E-6;
    }
}
