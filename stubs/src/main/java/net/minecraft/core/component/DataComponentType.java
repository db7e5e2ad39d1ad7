// Stand-in for the game's data component type: an id, and how its value is saved to NBT and read back
// (no saver means the component is not saved with the stack).
package net.minecraft.core.component;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;
    @Nullable
    private final Function<T, Tag> saver;
    @Nullable
    private final Function<Tag, T> loader;

    public DataComponentType(ResourceLocation id, @Nullable Function<T, Tag> saver, @Nullable Function<Tag, T> loader) {
        this.id = id;
        this.saver = saver;
        this.loader = loader;
    }

    public ResourceLocation id() {
        return id;
    }

    public boolean isPersistent() {
        return saver != null && loader != null;
    }

    /** The value as NBT; only for a persistent type. */
    public Tag save(Object value) {
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return saver.apply(typed);
    }

    public T load(Tag tag) {
        return loader.apply(tag);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
