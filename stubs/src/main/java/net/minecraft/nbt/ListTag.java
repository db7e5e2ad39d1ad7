// Stand-in for Minecraft's list NBT tag: an ordered list of tags that all share one type (written from the mod's calls).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

public final class ListTag implements Tag, Iterable<Tag> {
    final List<Tag> tags = new ArrayList<>();
    // TAG_END until the first element is added.
    byte elementType = TAG_END;

    public ListTag() {
    }

    // Adds the tag; every element must have the type of the first one.
    public boolean add(Tag tag) {
        Objects.requireNonNull(tag, "tag");
        if (tags.isEmpty()) {
            elementType = tag.getId();
        } else if (tag.getId() != elementType) {
            throw new IllegalArgumentException("List holds type " + elementType + ", cannot add type " + tag.getId());
        }
        return tags.add(tag);
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    // The element itself, or a new empty compound if the index is out of range or holds another type.
    public CompoundTag getCompound(int index) {
        return at(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // 0 if the index is out of range or does not hold a number.
    public int getInt(int index) {
        return at(index) instanceof NumericTag n ? n.number().intValue() : 0;
    }

    // 0 if the index is out of range or does not hold a number.
    public double getDouble(int index) {
        return at(index) instanceof NumericTag n ? n.number().doubleValue() : 0;
    }

    // "" if the index is out of range or does not hold a string.
    public String getString(int index) {
        return at(index) instanceof StringTag s ? s.value : "";
    }

    @Override
    public Iterator<Tag> iterator() {
        return Collections.unmodifiableList(tags).iterator();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : tags) copy.add(tag.copy());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && other.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (Tag tag : tags) out.add(tag.toString());
        return out.toString();
    }

    private Tag at(int index) {
        return index >= 0 && index < tags.size() ? tags.get(index) : null;
    }
}
