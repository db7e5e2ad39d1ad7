// Stand-in for Brigadier's root node: the nameless top of a dispatcher's tree (written from the mod's calls).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
        throw new UnsupportedOperationException("The root node reads no input");
    }
}
