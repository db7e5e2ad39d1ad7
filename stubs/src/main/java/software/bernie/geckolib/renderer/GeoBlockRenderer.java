// Stand-in for GeckoLib's block entity renderer: a draw runs the animation controllers, reads the model's files and records the model and texture it draws (the model's cubes are not drawn).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public void render(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        AnimatableManager<T> manager =
            animatable.getAnimatableInstanceCache().getManagerForId(animatable.getBlockPos().asLong());
        manager.process(animatable, partialTick, false);
        if (!model.prepareDraw(animatable, manager)) {
            return;
        }
        Minecraft.getInstance().drawn(model.getModelResource(animatable) + " with " + model.getTextureResource(animatable)
            + " at " + animatable.getBlockPos().toShortString());
    }
}
