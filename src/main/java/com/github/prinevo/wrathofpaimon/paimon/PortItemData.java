package com.github.prinevo.wrathofpaimon.paimon;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The mod's per-stack data: one compound kept in the stack's custom-data component, so it is copied,
 * saved and synced with the stack. Readers get a detached copy; changes count only once written back.
 */
public final class PortItemData {
    private PortItemData() {
    }

    /** Never null: a stack without mod data reads as an empty tag. */
    public static CompoundTag read(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Replaces the stack's whole mod data; an empty tag removes it. */
    public static void write(ItemStack stack, CompoundTag tag) {
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    public static void update(ItemStack stack, Consumer<CompoundTag> editor) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, editor);
    }

    public static boolean has(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_DATA);
    }
}
