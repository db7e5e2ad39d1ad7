// Stand-in for the number tags' common base, so number getters read any number tag (written from the mod's calls).
package net.minecraft.nbt;

abstract sealed class NumericTag implements Tag permits ByteTag, IntTag, LongTag, FloatTag, DoubleTag {
    abstract Number number();
}
