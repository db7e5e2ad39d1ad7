// Stand-in for the game's block entity render dispatcher: the renderer made for each registered type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

public class BlockEntityRenderDispatcher {
    /** Filled by EntityRenderersEvent.RegisterRenderers. */
    public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    static {
        // The game's own block entity renderers that the mod's blocks and mixins meet.
        PROVIDERS.put(BlockEntityType.STRUCTURE_BLOCK, (BlockEntityRendererProvider<StructureBlockEntity>) StructureBlockRenderer::new);
    }

    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher() {
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context();
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
