/*
 * A GeckoLib renderer for the moth familiar with a fixed model, texture and animation. Mini moths
 * are drawn at 0.38 scale inside their own pushed pose. A full-size moth carrying a rider is also
 * pitched about X after the standard rotations, using the same negated pitch that the rider tilt
 * in FamiliarRiderRenderEvents applies.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.paimon.familiar.MothFamiliarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class MothRenderer extends GeoEntityRenderer<MothFamiliarEntity> {
    public MothRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.shadowRadius = 0.35F;
    }

    @Override
    public void render(MothFamiliarEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // The scale goes on before super.render so the whole model and its offsets shrink, and the
        // push/pop keeps it from reaching later draws.
        if (entity.isMini()) pose.scale(0.38F, 0.38F, 0.38F);
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    @Override
    protected void applyRotations(MothFamiliarEntity entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        super.applyRotations(entity, pose, ageInTicks, rotationYaw, partialTick);
        // Pitch is added only for a ridden full-size moth; otherwise it keeps the default yaw-only
        // orientation.
        if (!entity.isMini() && entity.isVehicle()) {
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            // Unclamped here, while the rider's tilt clamps the same value to ±84 degrees.
            pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        }
    }

    /**
     * Resolves the geometry, texture and animation files from the wrathofpaimon namespace, the
     * same for every moth instance.
     */
    private static final class Model extends GeoModel<MothFamiliarEntity> {
        @Override
        public ResourceLocation getModelResource(MothFamiliarEntity animatable) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "geo/moth_familiar.geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(MothFamiliarEntity animatable) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "textures/entity/moth_familiar.png");
        }

        @Override
        public ResourceLocation getAnimationResource(MothFamiliarEntity animatable) {
            return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "animations/moth_familiar.animation.json");
        }
    }
}
