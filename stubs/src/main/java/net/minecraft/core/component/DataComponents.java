// Stand-in for the game's data component types: the ones the mod names, findable by id for loading stacks.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    /** Free-form NBT kept on a stack; saved with it. */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
        CustomData::copyTag, tag -> CustomData.of(tag instanceof CompoundTag compound ? compound : new CompoundTag()));
    /** The effects a potion-like stack gives when used; not saved by the stand-in. */
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", null, null);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, @Nullable Function<T, Tag> saver, @Nullable Function<Tag, T> loader) {
        DataComponentType<T> type = new DataComponentType<>(ResourceLocation.withDefaultNamespace(name), saver, loader);
        BY_ID.put(type.id(), type);
        return type;
    }

    @Nullable
    public static DataComponentType<?> byId(ResourceLocation id) {
        return BY_ID.get(id);
    }
}
