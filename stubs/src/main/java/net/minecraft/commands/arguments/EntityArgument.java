// Stand-in for the game's entity argument: one player, given by name, @s or @p (written from the mod's calls).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType INVALID_NAME =
        new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
        new DynamicCommandExceptionType(type -> new LiteralMessage("Unknown selector type '" + type + "'"));

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String type = reader.readUnquotedString();
            // Only @s and @p are known here; the game's parser also reads @a, @r, @e and bracketed
            // filters.
            switch (type) {
                case "s":
                    return EntitySelector.self();
                case "p":
                    return EntitySelector.nearestPlayer();
                default:
                    reader.setCursor(start);
                    throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + type);
            }
        }
        // A UUID is taken as a name here, while the game resolves it to the entity with that UUID.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return EntitySelector.named(name);
    }
}
