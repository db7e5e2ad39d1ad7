// Stand-in for Brigadier's command dispatcher: parses and runs registered commands (written from the mod's calls).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType INCORRECT_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType TRAILING_DATA = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    // A root literal registered again is merged into the node already in the tree, which is returned.
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Input has no leading slash; tokens are separated by single spaces.
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, new StringReader(input), source, new HashMap<>());
        return parsed.node().getCommand().run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    // Reads the rest of the input below `node` and returns the node where it ends, which has a command.
    // Tries each fitting child in turn; if all fail, throws the error that got furthest into the input.
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw UNKNOWN_COMMAND.createWithContext(reader);
            }
            return new Parsed<>(node, arguments);
        }
        SimpleCommandExceptionType noMatch = node == root ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT;
        if (node != root) {
            reader.skip(); // the space after the previous token
        }
        int start = reader.getCursor();
        String word = nextWord(reader);
        List<CommandNode<S>> candidates = word.isEmpty() ? List.of() : candidates(node, word, source);
        if (candidates.isEmpty()) {
            throw noMatch.createWithContext(reader);
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw TRAILING_DATA.createWithContext(reader);
                }
                return parse(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) {
                    best = e;
                }
            }
        }
        throw best;
    }

    // A usable literal equal to the next word wins alone; otherwise every usable argument child is tried.
    private List<CommandNode<S>> candidates(CommandNode<S> node, String word, S source) {
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode && child.canUse(source)) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private static String nextWord(StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        return space < 0 ? remaining : remaining.substring(0, space);
    }
}
