// Stand-in for the game's per-level data storage: each SavedData in <folder>/<name>.dat, read on first use, written on save.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = folder.resolve(name + ".dat");
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    data = factory.deserializer().apply(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompound("data"),
                        HolderLookup.Provider.EMPTY);
                } catch (IOException e) {
                    // A failed read throws here; the game instead logs the error and builds a
                    // fresh value with the factory's constructor.
                    throw new UncheckedIOException(e);
                }
            } else {
                data = factory.constructor().get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes each changed value to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), HolderLookup.Provider.EMPTY));
            try {
                Files.createDirectories(folder);
                try (OutputStream out = Files.newOutputStream(folder.resolve(name + ".dat"))) {
                    NbtIo.writeCompressed(root, out);
                }
            } catch (IOException e) {
                // A failed write throws out of save and skips the entries not yet written; the
                // game logs the error and goes on.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
