// Stand-in for the game's entity render dispatcher: one renderer per registered type, and a plain one for the game's own types.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    /** Filled by EntityRenderersEvent.RegisterRenderers. */
    public static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public EntityRenderDispatcher() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this);
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    /** The registered renderer; a type nobody registered (the game's own mobs, players) gets a plain one. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(),
            type -> new Unregistered(new EntityRendererProvider.Context(this)));
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return getRenderer(entity).shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Draws the entity at x, y, z relative to the pose given. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /** For a type the game itself would draw: records its id and the texture named after it. */
    private static final class Unregistered extends EntityRenderer<Entity> {
        Unregistered(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(Entity entity) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return id == null ? ResourceLocation.withDefaultNamespace("textures/misc/white.png")
                : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
        }

        @Override
        public void render(Entity entity, float entityYaw, float partialTick, PoseStack poseStack,
                MultiBufferSource bufferSource, int packedLight) {
            Minecraft.getInstance().drawn(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " with "
                + getTextureLocation(entity) + " at " + entity.getId());
        }
    }
}
