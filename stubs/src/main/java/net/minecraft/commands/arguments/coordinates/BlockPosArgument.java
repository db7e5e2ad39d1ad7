// Stand-in for the game's block position argument: "x y z" with ~ and ^ forms, checked against the source's level (written from the mod's calls).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType NOT_LOADED =
        new SimpleCommandExceptionType(new LiteralMessage("That position is not loaded"));
    private static final SimpleCommandExceptionType OUT_OF_WORLD =
        new SimpleCommandExceptionType(new LiteralMessage("That position is out of this world!"));
    private static final SimpleCommandExceptionType INCOMPLETE =
        new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType MIXED =
        new SimpleCommandExceptionType(new LiteralMessage("Cannot mix world & local coordinates (everything must either use ^ or not)"));

    private BlockPosArgument() {
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** The position, if its chunk is loaded and it lies within the level's build height. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        ServerLevel level = context.getSource().getLevel();
        if (!level.hasChunkAt(pos)) {
            throw NOT_LOADED.create();
        }
        // Only the build height is checked here; the game's bounds test also rejects x or z more
        // than 30 million blocks from the origin.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            throw OUT_OF_WORLD.create();
        }
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean local = reader.canRead() && reader.peek() == '^';
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            boolean thisLocal = reader.canRead() && reader.peek() == '^';
            if (thisLocal != local) {
                reader.setCursor(start);
                throw MIXED.createWithContext(reader);
            }
            if (local || reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[i] = !local;
                // A bare ~ or ^ means no offset.
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                values[i] = reader.readInt();
            }
        }
        return new Coordinates(values[0], values[1], values[2], relative[0], relative[1], relative[2], local);
    }
}
