// Stand-in for Minecraft's NBT read budget: counts bytes and nesting depth while NbtIo reads (written from the mod's calls).
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    // Guards the recursive reader against a stack overflow on deeply nested or corrupt data.
    private static final int MAX_DEPTH = 512;

    private final long maxBytes;
    private long usedBytes;
    private int depth;

    private NbtAccounter(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    // No byte limit; the depth limit still applies.
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    void accountBytes(long bytes) throws IOException {
        usedBytes += bytes;
        if (usedBytes < 0 || usedBytes > maxBytes) {
            throw new IOException("NBT data too large: over " + maxBytes + " bytes");
        }
    }

    void pushDepth() throws IOException {
        if (++depth > MAX_DEPTH) throw new IOException("NBT data nested deeper than " + MAX_DEPTH);
    }

    void popDepth() {
        depth--;
    }
}
