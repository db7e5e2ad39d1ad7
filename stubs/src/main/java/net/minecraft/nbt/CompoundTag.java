// Stand-in for Minecraft's compound NBT tag: an ordered map of named tags (written from the mod's calls).
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Pattern;

public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    // Stores the tag itself (not a copy) and returns the tag it replaced, or null.
    public Tag put(String key, Tag tag) {
        return tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(tag, "tag"));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, new LongTag(value));
    }

    public void putFloat(String key, float value) {
        put(key, new FloatTag(value));
    }

    public void putDouble(String key, double value) {
        put(key, new DoubleTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    public void putUUID(String key, UUID value) {
        put(key, NbtUtils.createUUID(value));
    }

    // Number getters read any number tag, converted like a Java cast; anything else reads as 0.
    public int getInt(String key) {
        return get(key) instanceof NumericTag n ? n.number().intValue() : 0;
    }

    public long getLong(String key) {
        return get(key) instanceof NumericTag n ? n.number().longValue() : 0L;
    }

    public float getFloat(String key) {
        return get(key) instanceof NumericTag n ? n.number().floatValue() : 0.0F;
    }

    public double getDouble(String key) {
        return get(key) instanceof NumericTag n ? n.number().doubleValue() : 0.0D;
    }

    public boolean getBoolean(String key) {
        return get(key) instanceof NumericTag n && n.number().byteValue() != 0;
    }

    public String getString(String key) {
        return get(key) instanceof StringTag s ? s.value : "";
    }

    // A copy of the stored array, or an empty array.
    public int[] getIntArray(String key) {
        return get(key) instanceof IntArrayTag a ? a.values.clone() : new int[0];
    }

    public boolean hasUUID(String key) {
        return get(key) instanceof IntArrayTag a && a.values.length == 4;
    }

    // Throws IllegalArgumentException unless the key holds an int array of four.
    public UUID getUUID(String key) {
        Tag tag = get(key);
        if (tag == null) throw new IllegalArgumentException("No UUID stored under " + key);
        return NbtUtils.loadUUID(tag);
    }

    // The stored compound itself, or a new empty one that is NOT attached to this tag.
    public CompoundTag getCompound(String key) {
        return get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // The stored list itself if it is empty or holds the given type; otherwise a new, unattached empty list.
    public ListTag getList(String key, int type) {
        if (get(key) instanceof ListTag list && (list.isEmpty() || list.elementType == type)) return list;
        return new ListTag();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = get(key);
        return tag != null && tag.getId() == type;
    }

    public void remove(String key) {
        tags.remove(key);
    }

    // A live, read-only view of the keys in insertion order.
    public Set<String> getAllKeys() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    // Deep copy: no tag is shared between the copy and this one.
    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && other.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "{", "}");
        tags.forEach((key, tag) -> out.add((PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)) + ":" + tag));
        return out.toString();
    }
}
