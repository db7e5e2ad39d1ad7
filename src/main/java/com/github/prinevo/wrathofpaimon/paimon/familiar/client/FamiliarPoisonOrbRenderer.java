/*
 * Draws the familiar's poison orb projectile with GeckoLib. The model is scaled to 0.5, or 0.32
 * for mini shots, tumbled on two axes by age, and drawn without a shadow. The nested Model
 * supplies the geometry, the animation and a texture that cycles through five numbered frames.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarPoisonOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class FamiliarPoisonOrbRenderer extends GeoEntityRenderer<FamiliarPoisonOrbEntity> {
	public FamiliarPoisonOrbRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		shadowRadius = 0.0F;
	}

	@Override
	public void render(FamiliarPoisonOrbEntity orb, float yaw, float partialTick,
			PoseStack pose, MultiBufferSource buffers, int light) {
		pose.pushPose();
		// Adding partialTick keeps the spin smooth between ticks; at an age of 10.5, the Y
		// rotation is 189° and the X rotation 89.25°.
		float age = orb.tickCount + partialTick;
		float scale = orb.miniShot() ? 0.32F : 0.5F;
		pose.scale(scale, scale, scale);
		// Tumble the orb over time; it is always drawn fully lit.
		pose.mulPose(Axis.YP.rotationDegrees(age * 18.0F));
		pose.mulPose(Axis.XP.rotationDegrees(age * 8.5F));
		// The pose is pushed and popped around the scale and rotations so they do not carry over
		// to later renders.
		super.render(orb, yaw, partialTick, pose, buffers, LightTexture.FULL_BRIGHT);
		pose.popPose();
	}

	private static final class Model extends GeoModel<FamiliarPoisonOrbEntity> {
		@Override public ResourceLocation getModelResource(FamiliarPoisonOrbEntity entity) {
			return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "geo/familiar_poison_orb.geo.json");
		}
		@Override public ResourceLocation getTextureResource(FamiliarPoisonOrbEntity entity) {
			// The frame changes every two ticks and repeats every ten; for example, tickCount 7
			// gives 3, which is frame 3.
			int frame = Math.floorMod(entity.tickCount / 2, 5);
			return ResourceLocation.fromNamespaceAndPath("wrathofpaimon",
					"textures/entity/familiar_poison_orb_" + frame + ".png");
		}
		@Override public ResourceLocation getAnimationResource(FamiliarPoisonOrbEntity entity) {
			return ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "animations/familiar_poison_orb.animation.json");
		}
	}
}
