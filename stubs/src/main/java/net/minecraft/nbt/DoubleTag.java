// Stand-in for Minecraft's double NBT tag (written from the mod's calls).
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    final double value;

    DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // NaN equals NaN and 0.0 differs from -0.0 here; Minecraft compares with ==.
        return o instanceof DoubleTag other && Double.compare(other.value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
