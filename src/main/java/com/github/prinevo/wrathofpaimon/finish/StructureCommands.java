/*
 * Adds an operator-only command that points an existing structure block at a fixed castle area in
 * SAVE mode. It reads the target block position and computes the offset from that block to
 * StructureLimits.CASTLE_MIN, rejecting offsets outside the ±512 limit. It then writes the name,
 * offset, size and flags onto the block entity and pushes the change to clients. The actual save
 * is left to the player.
 */
package com.github.prinevo.wrathofpaimon.finish;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class StructureCommands {
    private StructureCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 limits the command to operators; the block position is its only
        // argument.
        event.getDispatcher().register(Commands.literal("paimon_structure").requires(s -> s.hasPermission(2)).then(Commands.literal("castle").then(Commands.argument("block", BlockPosArgument.blockPos()).executes(c -> {
            CommandSourceStack source = c.getSource();
            // getLoadedBlockPos fails the command with an error when the position is not loaded,
            // so the block entity lookup below only sees loaded positions.
            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "block");
            if (!(source.getLevel().getBlockEntity(pos) instanceof StructureBlockEntity block)) {
                source.sendFailure(Component.literal("Place a structure block at those coordinates first."));
                return 0;
            }
            // Structure offsets are relative to the block, so the castle's fixed corner minus the
            // block position gives the offset; for example, a block at (100, -60, 400) gets offset
            // (-30, -4, -98).
            BlockPos offset = StructureLimits.CASTLE_MIN.subtract(pos);
            // The block must sit within 512 blocks of (70, -64, 302) on every axis for the offset
            // to pass.
            if (!StructureLimits.validOffset(offset)) {
                source.sendFailure(Component.literal("That block is too far from the castle. Put it near (70, -64, 302)."));
                return 0;
            }
            block.setMode(StructureMode.SAVE);
            block.setStructureName("wrathofpaimon:paimon_castle_full");
            block.setStructurePos(offset);
            // CASTLE_SIZE, 268 x 105 x 234, is 6,584,760 blocks, under the volume cap, and from
            // CASTLE_MIN it ends at (337, 40, 535), as the success message states.
            block.setStructureSize(StructureLimits.CASTLE_SIZE);
            block.setIgnoreEntities(true);
            block.setShowBoundingBox(true);
            // setChanged marks the block entity for saving with its chunk; sendBlockUpdated with
            // flag 3 then sends the new block entity data to clients.
            block.setChanged();
            BlockState state = source.getLevel().getBlockState(pos);
            source.getLevel().sendBlockUpdated(pos, state, state, 3);
            source.sendSuccess(() -> Component.literal("Castle area configured: (70, -64, 302) through (337, 40, 535), size 268 x 105 x 234. Open the block and press Save."), false);
            // Returns 1 as the success count; both failure paths above return 0.
            return 1;
        }))));
    }
}
