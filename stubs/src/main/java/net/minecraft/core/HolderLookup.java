// Stand-in for Minecraft's registry lookup handed to save and load code; the stand-in's registries are global.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {
        };
    }
}
