// Stand-in for Minecraft's block item: using it on a block places its block (unless a listener of EntityPlaceEvent cancels it).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockPos pos = place.getClickedPos();
        // Only air can be placed into here, while the game also places into replaceable blocks
        // such as tall grass or water.
        if (!place.getLevel().getBlockState(pos).isAir()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(place);
        if (state == null || place.getLevel().isClientSide()) {
            return state == null ? InteractionResult.FAIL : InteractionResult.SUCCESS;
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(place.getLevel())).isCanceled()) {
            return InteractionResult.FAIL;
        }
        place.getLevel().setBlock(pos, state, 11);
        if (place.getPlayer() == null || !place.getPlayer().getAbilities().instabuild) {
            place.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
