// Stand-in for Minecraft's byte NBT tag; the compound tag stores booleans in it (written from the mod's calls).
package net.minecraft.nbt;

final class ByteTag extends NumericTag {
    final byte value;

    ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteTag other && other.value == value;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
