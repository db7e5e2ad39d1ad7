// Stand-in for Minecraft's NBT tag interface: the tag type ids and the members every tag shares (written from the mod's calls).
package net.minecraft.nbt;

public sealed interface Tag permits NumericTag, StringTag, IntArrayTag, ListTag, CompoundTag {
    // Type ids as stored in the binary format; 0 marks the end of a compound and an empty list.
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();
}
