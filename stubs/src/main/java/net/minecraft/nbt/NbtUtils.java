// Stand-in for Minecraft's NBT helpers: only the UUID conversions the mod calls (written from the mod's calls).
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {
    }

    // Four ints, most significant first.
    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    // Throws IllegalArgumentException unless the tag is an int array of four.
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.values.length != 4) {
            throw new IllegalArgumentException("Expected an int array of 4 for a UUID, got " + tag);
        }
        int[] v = array.values;
        long most = (long) v[0] << 32 | v[1] & 0xFFFFFFFFL;
        long least = (long) v[2] << 32 | v[3] & 0xFFFFFFFFL;
        return new UUID(most, least);
    }
}
