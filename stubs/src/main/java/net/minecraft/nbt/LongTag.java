// Stand-in for Minecraft's long NBT tag (written from the mod's calls).
package net.minecraft.nbt;

final class LongTag extends NumericTag {
    final long value;

    /**
     * Minecraft keeps this constructor private behind a caching LongTag.valueOf.
     */
    LongTag(long value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTag other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
