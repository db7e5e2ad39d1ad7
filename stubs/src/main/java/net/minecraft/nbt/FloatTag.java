// Stand-in for Minecraft's float NBT tag (written from the mod's calls).
package net.minecraft.nbt;

final class FloatTag extends NumericTag {
    final float value;

    FloatTag(float value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // NaN equals NaN and 0.0f differs from -0.0f; Minecraft compares with ==.
        return o instanceof FloatTag other && Float.compare(other.value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
