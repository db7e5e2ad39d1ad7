// Stand-in for the game's custom-data component: an unchangeable NBT compound; readers get copies.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** Keeps a copy of the tag, so later changes to it do not reach the component. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Sets the stack's component to a copy of the tag; an empty tag removes the component. */
    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) {
            stack.remove(type);
        } else {
            stack.set(type, of(tag));
        }
    }

    /** Reads a copy of the stack's tag, lets the editor change it, and stores the result. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> editor) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        editor.accept(tag);
        set(type, stack, tag);
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData other && other.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
