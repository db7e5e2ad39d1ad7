// Stand-in for Minecraft's vanilla blocks: only those the flat world, the mod and its jobs' console lines name.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Each block is registered under the vanilla namespace when the class loads; unlike the game, AIR,
 * FIRE, CACTUS, CAMPFIRE and the others are plain Block instances, not the game's own block
 * subclasses.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new StructureBlock(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F)));
    /**
     * Blackstone keeps default properties here, with no strength, where the game gives it hardness
     * 1.5 and resistance 6.0 like stone.
     */
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block CACTUS = register("cactus", new Block(BlockBehaviour.Properties.of()));
    public static final Block CAMPFIRE = register("campfire", new Block(BlockBehaviour.Properties.of()));
    public static final Block CHAIN = register("chain", new Block(BlockBehaviour.Properties.of()));
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F)));
    public static final Block IRON_BARS = register("iron_bars", new Block(BlockBehaviour.Properties.of()));
    public static final Block GLASS_PANE = register("glass_pane", new Block(BlockBehaviour.Properties.of()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(BlockBehaviour.Properties.of()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(BlockBehaviour.Properties.of().noCollission()));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
