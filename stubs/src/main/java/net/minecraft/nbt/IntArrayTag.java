// Stand-in for Minecraft's int-array NBT tag; UUIDs are stored as one of four ints (written from the mod's calls).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.StringJoiner;

public final class IntArrayTag implements Tag {
    final int[] values;

    // Keeps its own copy, so the tag never shares an array with a caller.
    IntArrayTag(int[] values) {
        this.values = values.clone();
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(other.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "[I;", "]");
        for (int v : values) out.add(Integer.toString(v));
        return out.toString();
    }
}
